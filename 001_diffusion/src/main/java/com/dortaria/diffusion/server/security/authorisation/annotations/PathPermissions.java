package com.dortaria.diffusion.server.security.authorisation.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import com.dortaria.diffusion.client.types.PathPermission;

/**
 * Documents the path permissions a method checks against the annotated parameter; the check
 * itself is written in the method.
 */
@Documented
@Target(ElementType.PARAMETER)
public @interface PathPermissions {

    /**
     * @return the permissions required
     */
    PathPermission[] value();

    /**
     * @return the accessor that gives the path from the parameter, if it is not the path itself
     */
    String path() default "";

    /**
     * @return a condition under which no permission is required
     */
    String unless() default "";
}
