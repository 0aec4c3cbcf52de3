/*
 * Integration tests that start a stub Nacos config server as a child process on port 18848 and
 * boot a bare Spring application against it. Before each test, the "public" and "shop" data IDs
 * are published again, which undoes any edits an earlier test made. Each test gets its environment
 * from start and checks the precedence: command-line arguments win over both data IDs, and
 * "public" wins over "shop" for shared keys.
 */
package com.gitee.soldalor.takin.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import java.util.stream.Stream;
import org.junit.jupiter.api.*;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.ConfigurableEnvironment;

class ConfigScheduleListenerTest {
    private static Process server;
    private static ConfigService nacos;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ProcessBuilder("java", "stubs/NacosServer.java", "18848").inheritIO().start();
        nacos = NacosFactory.createConfigService("127.0.0.1:18848");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @BeforeEach
    void publish() throws Exception {
        // The child process may not be listening yet, so the first publish is retried until it
        // reports success.
        await().until(() -> nacos.publishConfig("public", "DEFAULT_GROUP", "greeting=hello\nshared=public"));
        nacos.publishConfig("shop", "DEFAULT_GROUP", "own=shop\nshared=shop");
    }

    private static ConfigurableEnvironment start(int port) {
        return new SpringApplication(Object.class).run("--takin.nacosServerAddress=127.0.0.1:" + port,
                "--spring.application.name=shop", "--greeting=line").getEnvironment();
    }

    @Test
    void loadsBothDataIdsBelowCommandLine() {
        assertThat(Stream.of("own", "shared", "greeting").map(start(18848)::getProperty))
                .containsExactly("shop", "public", "line");
    }

    @Test
    void refreshKeepsPrecedenceAndIgnoresEmptyPush() throws Exception {
        var environment = start(18848);
        nacos.publishConfig("public", "DEFAULT_GROUP", "shared=public\nfresh=yes");
        await().until(() -> "yes".equals(environment.getProperty("fresh")));
        assertThat(environment.getProperty("shared")).isEqualTo("public");
        nacos.publishConfig("public", "DEFAULT_GROUP", "# no keys");
        // Waits longer than the stub's one-second long poll, so a listener notification for the
        // key-less content would have arrived by now.
        Thread.sleep(1500);
        assertThat(environment.getProperty("fresh")).isEqualTo("yes");
    }

    @Test
    void startsWhenServerIsDownOrPublicIsMissing() throws Exception {
        // Nothing listens on port 18849, so startup must tolerate an unreachable server.
        assertThat(start(18849).getProperty("shared")).isNull();
        nacos.removeConfig("public", "DEFAULT_GROUP");
        assertThat(start(18848).getProperty("shared")).isEqualTo("shop");
    }
}
