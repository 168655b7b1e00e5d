/*
 * A stored payload two revisions behind its class is cast by two casters of two registered objects, in revision
 * order, whatever their registration order: revision 0 renames "product" to "item", revision 1 adds "channel".
 */
package io.norveto.sdk.common.serialization.casting;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.norveto.common.serialization.Revision;
import io.norveto.sdk.test.TestFixture;
import io.norveto.sdk.tracking.handling.HandleCommand;

import org.junit.jupiter.api.Test;

class UpcasterTest {
    private static final String ORDER_TYPE = "io.norveto.sdk.common.serialization.casting.UpcasterTest$Order";

    @Test
    void castsEachRevisionInTurn() {
        TestFixture.create(new ChannelCaster(), new OrderHandler())
                .whenCommand("upcaster-order-revision-0.json")
                .expectResult(new Order("pen", "web"));
    }

    @Revision(2)
    record Order(String item, String channel) {
    }

    static class OrderHandler {
        @HandleCommand
        Order handle(Order command) {
            return command;
        }

        @Upcast(type = ORDER_TYPE, revision = 0)
        ObjectNode renameProduct(ObjectNode order) {
            order.set("item", order.remove("product"));
            return order;
        }
    }

    static class ChannelCaster {
        @Upcast(type = ORDER_TYPE, revision = 1)
        ObjectNode addChannel(ObjectNode order) {
            // Fails on a payload that revision 0 has not cast yet.
            return order.put("channel", order.get("item").asText().equals("pen") ? "web" : "unknown");
        }
    }
}
