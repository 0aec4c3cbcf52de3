/*
 * Loads properties from a Nacos config server into the Spring environment before the context
 * starts, and keeps them current. postProcessEnvironment builds one ConfigService from
 * takin.nacosServerAddress and calls initConfig for the "public" data id and then for the data id
 * named by spring.application.name, both in DEFAULT_GROUP. initConfig parses the text through
 * getNacosConfig, appends it as a property source named dataId_group and registers a listener that
 * swaps that source when Nacos pushes a change.
 */
package com.gitee.soldalor.takin.config;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.client.config.listener.impl.PropertiesListener;

import java.io.StringReader;
import java.util.Properties;

import lombok.Cleanup;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.stereotype.Component;

@Component
public class ConfigScheduleListener implements EnvironmentPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(ConfigScheduleListener.class);



    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // Any failure is logged and swallowed, so startup goes on without these properties; if the
        // first initConfig fails, the application data id is never loaded.
        try {
            // 创建Nacos客户端
            final String nacosAddr = environment.getProperty("takin.nacosServerAddress");
            final ConfigService configService = NacosFactory.createConfigService(nacosAddr);
            initConfig(configService, environment, "public", "DEFAULT_GROUP");
            String applicationDataId = environment.getProperty("spring.application.name");
            initConfig(configService, environment, applicationDataId, "DEFAULT_GROUP");
        } catch (Exception e) {
            e.printStackTrace();
            log.error("初始化配置异常:" + e.toString());
        }
    }

    @SneakyThrows
    private void initConfig(ConfigService configService, ConfigurableEnvironment environment,String dataId,String group) {
        //获取配置信息并注册刷新监听
        Properties nacosProperties = getNacosConfig(configService, dataId, group);
        // addLast ranks this source below every existing one, so "public" keys, added first,
        // override same-named application keys.
        environment.getPropertySources().addLast(new PropertiesPropertySource(dataId + "_" + group, nacosProperties));
        configService.addListener(dataId,group, new PropertiesListener() {
            @Override
            public void innerReceive(Properties properties) {
                log.info("刷新"+dataId+"_"+group+"配置");
                // An empty push is ignored, keeping the previously loaded values instead of
                // clearing them.
                if (properties != null && properties.size() > 0) {
                    // replace puts the new values where the old source stood, so precedence is kept.
                    environment.getPropertySources().replace(dataId + "_" + group, new PropertiesPropertySource(dataId + "_" + group, properties));
                }
            }
        });
    }

    /**
     * 从Nacos的指定DataId和Group中获取配置信息
     * @param configService Nacos配置服务
     * @param dataId Nacos配置的DataId
     * @param group Nacos配置的Group
     * @return 加载到的配置信息
     */
    @SneakyThrows
    private Properties getNacosConfig(ConfigService configService, String dataId, String group){
        // Per the Nacos API the timeout is in milliseconds, so this waits 60 ms.
        final String config = configService.getConfig(dataId, group, 60L);
        final Properties properties = new Properties();
        // A null result, such as a missing data id, loads as an empty Properties.
        @Cleanup StringReader stringReader = new StringReader(config == null ? "" : config);
        properties.load(stringReader);
        return properties;
    }

}
