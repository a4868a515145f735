package com.dortaria.diffusion.server.security.authorisation.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import com.dortaria.diffusion.client.types.GlobalPermission;

/**
 * Documents the global permissions a method checks; the check itself is written in the method.
 */
@Documented
@Target(ElementType.METHOD)
public @interface GlobalPermissions {

    /**
     * @return the permissions required
     */
    GlobalPermission[] value() default {};

    /**
     * @return an expression that gives the permissions required, instead of {@link #value()}
     */
    String expression() default "";
}
