/*
 * Spring wires a test fixture together with a single GreetingHandler bean that both handles Greet
 * commands and upcasts Greet payloads from revision 0 to revision 1. The command loaded from the
 * JSON resource must be upcast to gain an origin and then handled. The counter shows the bean's
 * caster ran exactly once, so it was not registered twice.
 */
package io.norveto.sdk.test.spring;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.norveto.common.serialization.Revision;
import io.norveto.sdk.common.serialization.casting.Upcast;
import io.norveto.sdk.test.TestFixture;
import io.norveto.sdk.tracking.handling.HandleCommand;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

@ExtendWith(SpringExtension.class)
@ContextConfiguration(classes = {NorvetoTestConfig.class, SpringFixtureCasterRegistrationTest.Config.class})
class SpringFixtureCasterRegistrationTest {
    // Must equal Greet's binary class name, including the dollar sign that marks it as nested, so
    // the upcaster matches the stored payload type.
    private static final String GREET_TYPE = "io.norveto.sdk.test.spring.SpringFixtureCasterRegistrationTest$Greet";

    @Autowired
    TestFixture testFixture;
    @Autowired
    GreetingHandler handler;

    @Test
    void aBeanThatIsBothHandlerAndCasterCastsOnce() {
        testFixture.whenCommand("caster-greeting-revision-0.json")
                .expectResult("hello old, upcasted");
        // A second upcast would still produce the same result, because put overwrites origin, so
        // only this counter exposes double registration.
        Assertions.assertEquals(1, handler.upcasts.get());
    }

    @Configuration
    static class Config {
        @Bean
        GreetingHandler greetingHandler() {
            return new GreetingHandler();
        }
    }

    @Revision(1)
    record Greet(String name, String origin) {
    }

    static class GreetingHandler {
        final AtomicInteger upcasts = new AtomicInteger();

        @HandleCommand
        String handle(Greet command) {
            return "hello %s, %s".formatted(command.name(), command.origin());
        }

        @Upcast(type = GREET_TYPE, revision = 0)
        ObjectNode addOrigin(ObjectNode greeting) {
            upcasts.incrementAndGet();
            return greeting.put("origin", "upcasted");
        }
    }
}
