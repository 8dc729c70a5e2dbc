package com.obravia.android.data.api.validation.rules.annotationvalidators.validators;

import com.obravia.android.core.helper2.LogcatHelper;
import com.obravia.android.data.api.validation.rules.IRule;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

/**
 * NOTE: Extend this class to create Annotation Validator
 */
public abstract class AbstractAnnotationValidator implements IRule {

    protected static final String TAG = "obravia_validator";


    /**
     * This method is the validation of rules for objects
     *
     * @param target to object that you want to validate
     */
    @Override
    public boolean validate(@NotNull Object target) {
        boolean successResult = true;
        // getFields() returns only public fields, including inherited ones; private or protected
        // fields are never checked.
        Field[] fields = target.getClass().getFields();

        // Stops at the first field that fails, so later fields are not looked at.
        for (Field field : fields) {
            // An object with no public fields always passes.
            successResult = validateAnnotation(field, target);
            if (!successResult) {
                break;
            }
        }
        return successResult;
    }


    /**
     * Validation of specific annotations
     *
     * @param field  the object to check, if that has declared specific annotation
     * @param target the object instance what you validate with calling this method
     */
    public abstract boolean validateAnnotation(@NotNull Field field, @NotNull Object target);

    /**
     * Use this method for logging, as Log method of LogcatHelper class
     *
     * @param message That will be shown the Logcat
     */
    protected void log(@NotNull String message) {
        LogcatHelper.get().d(TAG, message);
    }
}
