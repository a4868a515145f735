package com.dortaria.diffusion.threads;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** The method runs only on the session's inbound thread. */
@Documented
@Target(ElementType.METHOD)
public @interface InboundThreadOnly {
}
