package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.replication.streams.inbound.SendSerialisedObjectService;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.TopicViewParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

/**
 * The topic view services of a server in a cluster. With configuration replication on, a view
 * created or removed here is created or removed on the other members, through {@link #replaceLocal}
 * and {@link #removeLocal}, in its stored form.
 */
public final class ReplicationTopicViewServicesImpl extends TopicViewServicesImpl {
    private static final String SERVICE = "topicViews";

    private final TopicViewPersistenceSerialiser theSerialiser;
    private final SendSerialisedObjectService theReplication;

    /**
     * The collaborators of {@link TopicViewServicesImpl}, in its order, then the stored form of views
     * and the replication of configuration.
     */
    public ReplicationTopicViewServicesImpl(
        TopicViewStore store, TopicViewFileStore fileStore, TopicViewParser parser, TopicViewsListener listener,
        TopicViewPersistenceSerialiser serialiser, SendSerialisedObjectService replication) {
        super(store, fileStore, parser, listener);
        theSerialiser = serialiser;
        theReplication = replication;
        replication.register(SERVICE, (name, view) -> {
            if (view == null) {
                removeLocal(name);
            }
            else {
                try {
                    replaceLocal(theSerialiser.read(new ByteArrayInputStream((byte[]) view)));
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }

    @Override
    public CompletableFuture<CreateTopicViewResult> createTopicView(
        SessionDescription session, String name, String specification) {
        return super.createTopicView(session, name, specification).thenApply(result -> {
            if (result.getView() != null) {
                final ByteArrayOutputStream view = new ByteArrayOutputStream();
                try {
                    theSerialiser.write(view, getTopicView(name));
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                theReplication.send(SERVICE, name, view.toByteArray());
            }
            return result;
        });
    }

    @Override
    public CompletableFuture<Void> removeTopicView(SessionDescription session, String name) {
        return super.removeTopicView(session, name).thenRun(() -> theReplication.send(SERVICE, name, null));
    }
}
