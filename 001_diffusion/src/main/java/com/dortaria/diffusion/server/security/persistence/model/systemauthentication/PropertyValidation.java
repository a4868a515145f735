package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * How the session properties that clients propose are validated, by property name.
 */
@Immutable
public final class PropertyValidation {

    private final Map<String, Validator> validators;

    PropertyValidation(Map<String, Validator> validators) {
        this.validators = Map.copyOf(validators);
    }

    /** @return the validators by property name */
    public Map<String, Validator> getValidators() {
        return validators;
    }

    /** Validates a proposed property. */
    public interface Validator {

        /** Accepts values of a set. */
        final class SetValidator implements Validator {
            private final Set<String> set;

            SetValidator(Set<String> set) {
                this.set = Set.copyOf(set);
            }

            /** @return the accepted values */
            public Set<String> getSet() {
                return set;
            }
        }

        /** Accepts values matching a regular expression. */
        final class RegexValidator implements Validator {
            private final String regex;

            RegexValidator(String regex) {
                this.regex = regex;
            }

            /** @return the regular expression */
            public String getRegex() {
                return regex;
            }
        }
    }
}
