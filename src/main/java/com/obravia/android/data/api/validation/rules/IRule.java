package com.obravia.android.data.api.validation.rules;

import org.jetbrains.annotations.NotNull;

/**
 * A rule returns true when the target passes; Validator treats false as a failure.
 */
public interface IRule {

    /**
     * Validation rules
     *
     * @param target to object that you want to validate
     * @return if you want filter out with this method from your list or variable by your condition
     */
    public boolean validate(@NotNull Object target);

}
