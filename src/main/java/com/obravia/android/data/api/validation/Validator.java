package com.obravia.android.data.api.validation;

import com.obravia.android.data.api.validation.rules.IRule;
import com.obravia.android.data.api.validation.rules.annotationvalidators.validators.RequiredAnnotationValidator;

import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Use this validator class, if:
 * <p/>
 * - you have a large number of fields to check and you afraid the one-by-one manual validation
 * - you want to loosing code in your Manager class
 * - you don't want break the code with using much reflection code
 * - or if you just Android Annotation Hipster ^^
 */
public class Validator {

    /**
     * Rules run in insertion order, and the first failing rule stops the check.
     */
    private LinkedHashSet<IRule> mValidationRules;

    private Validator(@NotNull LinkedHashSet<IRule> validationRules) {
        mValidationRules = validationRules;
    }

    private Validator() {
        // not instantiable
    }

    /**
     * Use this method, to call object validation.
     *
     * @param objectToValidate the object that at this point you want check is valid or not !
     */
    public boolean validate(@Nullable Object objectToValidate) {
        // A null object always fails, even with no rules.
        boolean successResult = true;
        if (objectToValidate != null) {
            // With an empty rule set every non-null object passes.
            for (IRule rule : mValidationRules) {
                boolean ruleResult = rule.validate(objectToValidate);
                if (!ruleResult) {
                    successResult = false;
                    break;
                }
            }
        } else {
            successResult = false;
        }

        return successResult;
    }

    /**
     * Do not forget to useDefaultRules() & build() methods for validation
     */
    public static class Builder {

        /**
         * Starts empty, so build() without useDefaultRules() gives a validator that accepts any
         * non-null object.
         */
        private LinkedHashSet<IRule> mRules = new LinkedHashSet<IRule>();


        /**
         * If you use this method, the validation rules will be:
         * <br>
         * - @Required Annotation check
         */
        public Builder useDefaultRules() {

            // Replaces the whole set, so it must be called before any other rules are added or
            // they are lost.
            mRules = new LinkedHashSet<IRule>() {{
                add(new RequiredAnnotationValidator());
            }};

            return this;
        }


        /**
         * @return return with a new Validator instance.
         */
        public Validator build() {
            return new Validator(mRules);
        }
    }
}
