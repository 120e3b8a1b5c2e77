/*
 * Registers the plug-in with Spring Boot as two beans: a GitRepoHelper, then the host's Resource
 * storage built on top of it. The helper is made from the host's git settings, the host's resource
 * settings, this plug-in's magic-api.git-sync settings, an optional DataSource and the host's
 * token interceptor. The storage bean takes that helper as a parameter, so Spring always creates
 * the helper first.
 */
package com.cylanor.gitsync;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.ssssssss.cylanor.core.config.CylaNorProperties;
import org.ssssssss.cylanor.core.interceptor.AuthorizationInterceptor;
import org.ssssssss.cylanor.core.resource.Resource;
import org.ssssssss.cylanor.git.MagicGitProperties;

/**
 * 宿主加载的插件入口: 绑定 magic-api.git-sync, 创建 GitRepoHelper 与基于 Git 仓库的存储。
 */
@AutoConfiguration
@EnableConfigurationProperties(MagicGitSyncProperties.class)
public class GitSyncAutoConfiguration {

    /**
     * The DataSource comes through an ObjectProvider, so the helper is still created when the host
     * defines no DataSource; most tests run that way and add one only to check database accounts.
     */
    @Bean
    public GitRepoHelper gitRepoHelper(MagicGitProperties gitProperties,
                                       CylaNorProperties cylaNorProperties,
                                       MagicGitSyncProperties syncProperties,
                                       ObjectProvider<DataSource> dataSourceProvider,
                                       AuthorizationInterceptor authorizationInterceptor) {
        return new GitRepoHelper(gitProperties, cylaNorProperties, syncProperties, dataSourceProvider, authorizationInterceptor);
    }

    /**
     * 宿主的存储 bean; 启动时按需克隆, 然后拉取一次。
     */
    @Bean
    public Resource magicResource(CylaNorProperties cylaNorProperties, GitRepoHelper helper,
                                  MagicGitSyncProperties syncProperties) throws Exception {
        // The host's magic-api.resource.readonly flag is passed on unchanged. The tests show this
        // bean is still built when the remote cannot be reached.
        return GitSyncResource.of(cylaNorProperties.getResource().isReadonly(), helper, syncProperties);
    }
}
