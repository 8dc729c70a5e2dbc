package com.obravia.android.data.api.validation.rules.annotationvalidators.validators;

import com.obravia.android.data.api.validation.rules.annotationvalidators.annotations.Required;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

public class RequiredAnnotationValidator extends AbstractAnnotationValidator {

    /**
     * Here you can check validation, after that you have a field, what has an annotation
     *
     * @param field  the object to check, if that has declared specific annotation
     * @param target the object instance what you validate with calling this method
     */
    @Override
    public boolean validateAnnotation(@NotNull Field field, Object target) {
        // A @Required field that is null or cannot be read leaves this false and fails the object.
        boolean successResult = false;
        if (field.isAnnotationPresent(Required.class)) {
            try {
                if (field.get(target) != null) {
                    log("Validating: " + field.getName());
                    // Recurses into the Field object itself, which has no @Required fields of its
                    // own, so this returns true for a non-null value.
                    successResult = validate(field);
                }
            } catch (IllegalAccessException illegalAccessException) {
                log(illegalAccessException.toString());
            }
        } else {
            successResult = true;
        }

        return successResult;
    }
}
