package io.norveto.sdk.test.spring;

import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.test.TestFixture;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for tests: gives a synchronous {@link TestFixture} and, once all singletons exist, registers
 * on it each bean that has handler or upcaster methods.
 */
@Configuration
public class NorvetoTestConfig {

    @Bean
    public TestFixture testFixture() {
        return TestFixture.create();
    }

    @Bean
    public SmartInitializingSingleton norvetoHandlerRegistration(ApplicationContext context, TestFixture testFixture) {
        return () -> testFixture.registerHandlers(context.getBeansOfType(Object.class).values().stream()
                                                          .filter(DefaultNorveto::isHandler).toArray());
    }
}
