package com.gitee.soldalor.takin.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import org.junit.jupiter.api.*;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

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
        await().until(() -> nacos.publishConfig("public", "DEFAULT_GROUP", "greeting=hello\nshared=public"));
        nacos.publishConfig("shop", "DEFAULT_GROUP", "own=shop\nshared=shop");
    }

    private static ConfigurableApplicationContext start(int port) {
        return new SpringApplication(Object.class).run("--takin.nacosServerAddress=127.0.0.1:" + port,
                "--spring.application.name=shop", "--greeting=line");
    }

    @Test
    void loadsBothDataIdsBelowCommandLine() {
        try (ConfigurableApplicationContext context = start(18848)) {
            var environment = context.getEnvironment();
            assertThat(environment.getProperty("own")).isEqualTo("shop");
            assertThat(environment.getProperty("shared")).isEqualTo("public");
            assertThat(environment.getProperty("greeting")).isEqualTo("line");
            assertThat(environment.getPropertySources().get("public_DEFAULT_GROUP").getProperty("greeting"))
                    .isEqualTo("hello");
        }
    }

    @Test
    void startsWithoutNacosKeysWhenServerIsDown() {
        try (ConfigurableApplicationContext context = start(18849)) {
            assertThat(context.getEnvironment().getProperty("shared")).isNull();
        }
    }
}
