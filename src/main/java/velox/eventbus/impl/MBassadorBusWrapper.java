/*
 * Adapts the application's event bus interface to an MBassador bus. Each subscribe call wraps the
 * handler in a listener that the bus calls asynchronously for published events. That listener
 * checks the event against the handler's resolved event type before forwarding it. The listener is
 * also the returned subscription, so unsubscribing removes it from the shared bus. Publication
 * errors are reported by printing the cause's stack trace.
 */
package velox.eventbus.impl;

import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.listener.Handler;
import net.engio.mbassy.listener.Invoke;
import net.engio.mbassy.listener.Listener;
import net.engio.mbassy.listener.References;
import net.jodah.typetools.TypeResolver;

import velox.bookmap.BusEvent;
import velox.bookmap.EventBus;
import velox.bookmap.EventHandler;
import velox.bookmap.EventSubscription;

public class MBassadorBusWrapper implements EventBus {
    /**
     * Strong references make the bus hold this wrapper itself, so it stays subscribed even if the
     * caller drops the returned subscription.
     */
    @Listener(references = References.Strong)
    class MBassadorHandler<T extends BusEvent> implements EventSubscription {
        private EventHandler<T> handler;
        private Class<?> handlerClass = null;
        private boolean isInherited = false;

        public MBassadorHandler(EventHandler<T> handler, boolean isInherited) {
            this.handler = handler;
            // Resolves the type argument the handler's class gives EventHandler; for example, a
            // handler implementing EventHandler<X> yields X.
            this.handlerClass = TypeResolver.resolveRawArgument(EventHandler.class, handler.getClass());
            this.isInherited = isInherited;
        }

        @Handler(delivery = Invoke.Asynchronously)
        private void onEvent(T event) {
            // An exact class match is always delivered. A subclass is delivered only when
            // inherited was requested: an event of a subclass of X reaches an X handler only if
            // isInherited is true.
            if ((event.getClass() == handlerClass) || (isInherited && handlerClass.isAssignableFrom(event.getClass()))) {
                handler.handle(event);
            }
        }

        @Override
        public void unsubscribe() {
            bus.unsubscribe(this);
        }
    }

    private MBassador<BusEvent> bus = new MBassador<>(e -> e.getCause().printStackTrace());

    @Override
    public void publish(BusEvent s) {
        bus.publish(s);
    }

    @Override
    public EventSubscription subscribe(EventHandler<? extends BusEvent> eventHandler, boolean inherited) {
        MBassadorHandler<?> handler = new MBassadorHandler<>(eventHandler, inherited);
        bus.subscribe(handler);
        return handler;
    }
}
