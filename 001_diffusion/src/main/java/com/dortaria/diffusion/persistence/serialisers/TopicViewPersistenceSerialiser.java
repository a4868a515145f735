/*
 * Writes a topic view as its name, its specification and then its creator, and reads it back by
 * rebuilding that creator and parsing the specification again under it. The fields in write must
 * stay in the same order as the reads in readUnchecked. The returned model comes from the parser,
 * not from the stored bytes, so a stored specification that no longer parses makes the read fail.
 */
package com.dortaria.diffusion.persistence.serialisers;

import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.NO_AUTHENTICATED_PRINCIPAL;

import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a topic view: its name, its specification, then its creator (whether it was the
 * server itself, the principal's name and assigned roles). Reading parses the specification again,
 * with the creator as the current principal.
 */
@Immutable
public final class TopicViewPersistenceSerialiser extends AbstractSerialiser<TopicViewModel> {
    private final TopicViewParser theParser;

    /** Constructor. */
    public TopicViewPersistenceSerialiser(TopicViewParser parser) {
        theParser = parser;
    }

    @Override
    public void write(OutputStream out, TopicViewModel value) throws IOException {
        // The principal's name and roles are written even for a server-created view, so every
        // record has the same fields and the reader can consume them unconditionally.
        final AuthenticatedPrincipal creator = value.getAuthenticatedPrincipal();
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
        // This is an identity check: only the shared NO_AUTHENTICATED_PRINCIPAL instance marks a
        // view as created by the server. Reading restores that same instance, so writing the view
        // again sets the flag again.
        EncodedDataCodec.writeBoolean(out, creator == NO_AUTHENTICATED_PRINCIPAL);
        EncodedDataCodec.writeString(out, creator.getPrincipal());
        // The count comes before the roles so the reader knows how many strings follow; for
        // example, two roles are written as 2 followed by each name.
        EncodedDataCodec.writeInt32(out, creator.getAssignedRoles().size());
        for (String role : creator.getAssignedRoles()) {
            EncodedDataCodec.writeString(out, role);
        }
    }

    @Override
    protected TopicViewModel readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String specification = EncodedDataCodec.readString(in);
        final boolean byServer = EncodedDataCodec.readBoolean(in);
        final String principal = EncodedDataCodec.readString(in);
        final Set<String> roles = new HashSet<>();
        // Counting down from the stored count reads exactly that many role strings. A count of
        // zero or less reads none, and duplicate names collapse into one entry of the set.
        for (int i = EncodedDataCodec.readInt32(in); i > 0; i--) {
            roles.add(EncodedDataCodec.readString(in));
        }
        // When the flag is set, the stored name and roles are still read to keep the stream
        // aligned, but the shared server principal is used instead.
        final AuthenticatedPrincipal creator = byServer ? NO_AUTHENTICATED_PRINCIPAL : new AuthenticatedPrincipal() {
            @Override
            public String getPrincipal() {
                return principal;
            }

            @Override
            public Set<String> getAssignedRoles() {
                return roles;
            }
        };
        // The creator is current only for the duration of the parse. Try-with-resources closes the
        // returned handle whether parse returns or throws.
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(creator)) {
            return theParser.parse(name, specification);
        }
        catch (ParserException e) {
            // The wrapped message names the view, so a failed read shows which stored view broke.
            throw new IOException("Stored topic view " + name + " no longer parses: " + e.getMessage(), e);
        }
    }
}
