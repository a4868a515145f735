package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import static com.dortaria.diffusion.server.security.persistence.model.Script.atLeast;
import static com.dortaria.diffusion.server.security.persistence.model.Script.checkUnlocked;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.server.security.persistence.model.Script;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.jcip.annotations.Immutable;

/**
 * The principals system authentication knows, what happens to anonymous connections and the
 * session properties clients may propose.
 */
@Immutable
public final class SystemAuthenticationModel {

    /** No principals; anonymous connections are allowed with no roles. */
    public static final SystemAuthenticationModel EMPTY =
        new SystemAuthenticationModel(Map.of(), AnonymousConnectionAction.ALLOW, Set.of(), Map.of());

    private final Map<String, Principal> principals;
    private final AnonymousConnectionAction anonymousAction;
    private final Set<String> anonymousRoles;
    private final PropertyValidation propertyValidation;

    private SystemAuthenticationModel(Map<String, Principal> principals, AnonymousConnectionAction anonymousAction,
        Set<String> anonymousRoles, Map<String, PropertyValidation.Validator> validators) {
        this.principals = Collections.unmodifiableMap(new TreeMap<>(principals));
        this.anonymousAction = anonymousAction;
        this.anonymousRoles = Set.copyOf(anonymousRoles);
        this.propertyValidation = new PropertyValidation(validators);
    }

    /**
     * Runs a script against a copy of this model. Its commands:
     * <ul>
     * <li>{@code principal NAME ROLE...}: adds the principal or sets its roles
     * <li>{@code password NAME PASSWORD}: sets the password the principal authenticates with
     * <li>{@code remove-principal NAME}
     * <li>{@code lock NAME PRINCIPAL}: only that principal may change the named one from now on
     * <li>{@code anonymous ALLOW|DENY|ABSTAIN ROLE...}
     * <li>{@code trust PROPERTY values VALUE...} / {@code trust PROPERTY matches REGEX} / {@code ignore PROPERTY}
     * </ul>
     *
     * @param errors receives the errors
     * @return the changed model, or this one if there were errors
     */
    public SystemAuthenticationModel apply(String script, List<ErrorReport> errors) {
        final Map<String, Principal> p = new HashMap<>(principals);
        final AnonymousConnectionAction[] action = { anonymousAction };
        final Set<String> roles = new HashSet<>(anonymousRoles);
        final Map<String, PropertyValidation.Validator> v = new HashMap<>(propertyValidation.getValidators());
        final Map<String, Script.Command> commands = Map.of(
            "principal", w -> {
                final Principal old = unlocked(p, w, 1);
                p.put(w.get(0), new Principal(w.get(0), Set.copyOf(w.subList(1, w.size())),
                    old == null ? null : old.getLockingPrincipal().orElse(null),
                    old == null ? null : old.passwordHash));
            },
            "password", w -> {
                final Principal old = unlocked(p, w, 2);
                if (old == null) {
                    throw new IllegalArgumentException("No principal '" + w.get(0) + "'");
                }
                p.put(w.get(0), new Principal(w.get(0), old.getRoles(), old.getLockingPrincipal().orElse(null),
                    PasswordSchemesImpl.hash(w.get(1))));
            },
            "remove-principal", w -> {
                if (unlocked(p, w, 1) == null) {
                    throw new IllegalArgumentException("No principal '" + w.get(0) + "'");
                }
                p.remove(w.get(0));
            },
            "lock", w -> {
                final Principal old = unlocked(p, w, 2);
                if (old == null) {
                    throw new IllegalArgumentException("No principal '" + w.get(0) + "'");
                }
                p.put(w.get(0), new Principal(w.get(0), old.getRoles(), w.get(1), old.passwordHash));
            },
            "anonymous", w -> {
                atLeast(1, w, "ALLOW, DENY or ABSTAIN");
                action[0] = Script.constants(AnonymousConnectionAction.class, w.subList(0, 1)).iterator().next();
                roles.clear();
                roles.addAll(w.subList(1, w.size()));
            },
            "trust", w -> {
                atLeast(3, w, "a property, then values or matches");
                v.put(w.get(0), validator(w));
            },
            "ignore", w -> {
                atLeast(1, w, "a property");
                v.remove(w.get(0));
            });
        final List<ErrorReport> found = Script.run(script, commands);
        errors.addAll(found);
        return found.isEmpty() ? new SystemAuthenticationModel(p, action[0], roles, v) : this;
    }

    private static Principal unlocked(Map<String, Principal> principals, List<String> words, int min) {
        atLeast(min, words, "a principal name");
        final Principal old = principals.get(words.get(0));
        if (old != null) {
            checkUnlocked("Principal", words.get(0), old.getLockingPrincipal().orElse(null));
        }
        return old;
    }

    private static PropertyValidation.Validator validator(List<String> words) {
        if ("values".equals(words.get(1))) {
            return new PropertyValidation.Validator.SetValidator(Set.copyOf(words.subList(2, words.size())));
        }
        if ("matches".equals(words.get(1)) && words.size() == 3) {
            try {
                return new PropertyValidation.Validator.RegexValidator(Pattern.compile(words.get(2)).pattern());
            }
            catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("Invalid regular expression '" + words.get(2) + "'", e);
            }
        }
        throw new IllegalArgumentException("Expected values VALUE... or matches REGEX");
    }

    /** @return the principals by name */
    public Map<String, Principal> getPrincipals() {
        return principals;
    }

    /** @return the validation of proposed session properties */
    public PropertyValidation getPropertyValidation() {
        return propertyValidation;
    }

    /** @return what happens to anonymous connections */
    public AnonymousConnectionAction getAnonymousAction() {
        return anonymousAction;
    }

    /** @return the roles of anonymous sessions */
    public Set<String> getRolesForAnonymousSessions() {
        return anonymousRoles;
    }
}
