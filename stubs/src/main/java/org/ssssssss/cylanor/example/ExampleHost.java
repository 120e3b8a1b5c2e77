package org.ssssssss.cylanor.example;

import java.util.List;
import java.util.Map;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.ssssssss.cylanor.core.config.CylaNorProperties;
import org.ssssssss.cylanor.core.context.MagicUser;
import org.ssssssss.cylanor.core.context.RequestContext;
import org.ssssssss.cylanor.core.interceptor.AuthorizationInterceptor;
import org.ssssssss.cylanor.core.resource.Resource;
import org.ssssssss.cylanor.core.servlet.MagicHttpServletRequest;
import org.ssssssss.cylanor.git.MagicGitProperties;

/**
 * Stand-in for the CylaNor host, as a short example: it binds the host's settings, knows editors by
 * the tokens in example.editors.TOKEN=USER, lets the plug-in build the storage, then saves one file
 * as one editor. Arguments: TOKEN PATH CONTENT, after the --settings.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@EnableConfigurationProperties({CylaNorProperties.class, MagicGitProperties.class})
public class ExampleHost {

    @Bean
    public AuthorizationInterceptor authorizationInterceptor(Environment environment) {
        return token -> {
            String username = environment.getProperty("example.editors." + token);
            return username == null ? null : new MagicUser(username);
        };
    }

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleHost.class, args)) {
            List<String> rest = context.getBean(ApplicationArguments.class).getNonOptionArgs();
            RequestContext.setHttpServletRequest(new MagicHttpServletRequest(Map.of("Magic-Token", rest.get(0))));
            Resource resource = context.getBean(Resource.class);
            for (String part : rest.get(1).split("/")) {
                resource = resource.getResource(part);
            }
            boolean written = resource.write(rest.get(2));
            System.out.println("Saved " + rest.get(1) + " (written: " + written + ") with token " + rest.get(0));
        }
    }
}
