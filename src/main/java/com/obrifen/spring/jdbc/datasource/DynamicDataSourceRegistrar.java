/*
 * Builds one Spring DataSource bean for each name found in a properties file, then makes those
 * beans the routing targets of the inherited DynamicDataSource. afterPropertiesSet reads the
 * "dynamic.datasource.<name>.<property>" keys and groups them into dataSourceConfigs. Spring
 * initializes this post-processor bean before it calls postProcessBeanDefinitionRegistry, so each
 * group is then turned into a bean definition. The first ContextRefreshedEvent fetches those beans
 * and passes them to the superclass. setApplicationContext must run before afterPropertiesSet,
 * because the file is resolved through the context.
 */
package com.obrifen.spring.jdbc.datasource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.CannotLoadBeanClassException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class DynamicDataSourceRegistrar extends DynamicDataSource 
              implements ApplicationContextAware, ApplicationListener, BeanDefinitionRegistryPostProcessor{

    private static final Log LOGGER = LogFactory.getLog(DynamicDataSourceRegistrar.class);
    //默认使用druid
    private static final String DEF_DATASOURCE_PROVIDER_CLASS = "com.alibaba.druid.pool.DruidDataSource";
    /**
     * Names the data source that becomes the default target; its value must equal one of the
     * configured names.
     */
    private static final String DEF_DATASOURCE_NAME_KEY = "dynamic.datasource.default";
    /**
     * Optional per-source key naming the pool class to create; it picks the class and is never set
     * as a bean property.
     */
    private static final String DATASOURCE_PROVIDER_KEY = "dataSourceClassName";
    /**
     * Matches exactly two dot-free segments after the prefix, ignoring case. For example,
     * "dynamic.datasource.master.url" gives name "master" and property "url", while
     * "dynamic.datasource.default" and "dynamic.datasource.master.pool.size" do not match.
     */
    private static final Pattern DS_TYPE_PATTERN = Pattern.compile("^dynamic\\.datasource\\.([^.]+)\\.([^.]+)$", Pattern.CASE_INSENSITIVE);

    /**
     * Optional name of an existing bean definition whose class and settings are inherited by
     * sources that give no dataSourceClassName.
     */
    private String parentBeanName;
    private String dataSourceLocation;
    /**
     * Guards onApplicationEvent so the targets are built only on the first refresh event this
     * listener receives.
     */
    private AtomicBoolean completedRegister = new AtomicBoolean(false);
    /**
     * Maps each data source name to its property name/value pairs; filled by afterPropertiesSet
     * and read by both later phases.
     */
    private Map<String, Map<String, String>> dataSourceConfigs = new HashMap<>();
    private String defaultDataSourceName;
    private ApplicationContext appContext;
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.appContext = applicationContext;
    }
    
    /**
     * Overrides the inherited initialization, so the superclass version waits until
     * doSuperAfterPropertiesSet runs after the targets exist.
     */
    @Override
    public void afterPropertiesSet() {
        Assert.notNull(dataSourceLocation, "The property `dataSourceLocation` is required.");
        //parser the properties file.
        Properties dynamicdataSourceConfigs = null;
        try {
            // The location is resolved through the application context, so Spring resource
            // prefixes such as classpath: apply; a file that cannot be read surfaces as
            // IOException.
            dynamicdataSourceConfigs = PropertiesLoaderUtils.loadProperties(appContext.getResource(dataSourceLocation));
        } catch (IOException e) {
            throw new IllegalArgumentException(String.format("Cannot load DataSource configuration properties file <%s>.", dataSourceLocation), e);
        }
        // An empty file fails here, before any key is examined.
        if(dynamicdataSourceConfigs == null || dynamicdataSourceConfigs.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot find any valid DataSource configurations in properties file <%s>.", dataSourceLocation));
        }
        this.defaultDataSourceName = dynamicdataSourceConfigs.getProperty(DEF_DATASOURCE_NAME_KEY);
        for(Entry<Object, Object> cfg : dynamicdataSourceConfigs.entrySet()) {
            String key = String.valueOf(cfg.getKey());
            //do nothing with `dynamic.datasource.default=***`
            Matcher m = DS_TYPE_PATTERN.matcher(key);
            if(!m.find() || m.groupCount() != 2) {
                continue;
            }
            String datasourceName = m.group(1);
            String datasourceProp = m.group(2);
            String datasourcePropValue = String.valueOf(cfg.getValue());
            // A name's group is created on its first matching key, and later keys with that name
            // are added to the same map.
            Map<String, String> dsProps = dataSourceConfigs.get(datasourceName);
            if(dsProps == null) {
                dsProps = new HashMap<>();
                dataSourceConfigs.put(datasourceName, dsProps);
            }
            dsProps.put(datasourceProp, datasourcePropValue);
        }
        if(LOGGER.isInfoEnabled()) {
            //only the names, the properties may hold credentials
            LOGGER.info("Load dynamic DataSource configurations: " + dataSourceConfigs.keySet().toString());
        }
        // Validation runs after grouping: a default of "slave" fails unless at least one
        // dynamic.datasource.slave.* key was found.
        if(StringUtils.isEmpty(defaultDataSourceName) || !dataSourceConfigs.containsKey(defaultDataSourceName)) {
            throw new UnknownDataSourceTypeException(String.format("The default DataSource of `dynamic.datasource.default=%s` configed is invalid, please check it.", defaultDataSourceName));
        }
    }

    //将配置好的DataSource注册到容器
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanRegistry) throws BeansException {
        BeanDefinitionBuilder beanDefBuilder = null;
        Class<?> dataSourceTypeClass = null;
        String dataSourceClassName = null;
        BeanDefinition parentAbstractBeanDef = null;
        // The parent definition is looked up once, before the loop, so a configured but
        // unregistered name makes getBeanDefinition throw before any source is registered.
        if(!StringUtils.isEmpty(parentBeanName)) {
            parentAbstractBeanDef = beanRegistry.getBeanDefinition(parentBeanName);
        }
        for(Entry<String, Map<String, String>> dsCfg : dataSourceConfigs.entrySet()) {
            String dsType = dsCfg.getKey();
            Map<String, String> dsProps = dsCfg.getValue();
            boolean useParent = false;
            dataSourceClassName = dsProps.get(DATASOURCE_PROVIDER_KEY);
            // Class choice, in order: the source's own dataSourceClassName; otherwise the parent
            // bean's class, with the parent linked; otherwise the Druid pool class.
            if(StringUtils.isEmpty(dataSourceClassName)) {
                if(parentAbstractBeanDef != null) {
                    useParent = true;
                    dataSourceClassName = parentAbstractBeanDef.getBeanClassName();
                } else {
                    dataSourceClassName = DEF_DATASOURCE_PROVIDER_CLASS;
                }
            }
            try {
                // An unknown class name stops registration with CannotLoadBeanClassException.
                dataSourceTypeClass =  Class.forName(dataSourceClassName);
            } catch (ClassNotFoundException e) {
                throw new CannotLoadBeanClassException(null, dataSourceClassName, dataSourceClassName, e);
            }
            beanDefBuilder = BeanDefinitionBuilder.genericBeanDefinition(dataSourceTypeClass);    
            // Marks the child as concrete even when it inherits from an abstract parent, so it can
            // be created by name later.
            beanDefBuilder.setAbstract(false);
            if(useParent) {
                beanDefBuilder.setParentName(parentBeanName);
            }
            // The remaining entries become string property values that Spring converts when the
            // bean is created; for example, url=jdbc:... sets the url property.
            for(Entry<String, String> kv : dsProps.entrySet()) {
                String key = kv.getKey();
                //exclude `dataSourceClassName=***`
                if(DATASOURCE_PROVIDER_KEY.equals(key)) {
                    continue;
                }
                beanDefBuilder.addPropertyValue(key, kv.getValue());
            }
            // The bean name is the data source name, which is also the key onApplicationEvent uses
            // to fetch the bean.
            beanRegistry.registerBeanDefinition(dsType, beanDefBuilder.getBeanDefinition());
        }
    }

    /**
     * Nothing happens at the factory stage; all work is done at registry time.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    @Override
    public void onApplicationEvent(ApplicationEvent evt) {
        // Only a context refresh triggers the wiring; every other event is ignored.
        if(!(evt instanceof ContextRefreshedEvent)) {
            return;
        }
        // getAndSet makes the wiring run once even if several refresh events arrive; because the
        // flag is set first, an exception below is not retried on a later refresh.
        if(completedRegister.getAndSet(true)) {
            return;
        }
        //注入`targetDataSources`和`defaultTargetDataSource`
        Map<Object, Object> targetDataSources = new HashMap<>();
        // Each configured name is looked up as a DataSource bean, and that lookup also creates the
        // bean.
        for(String dsName : this.dataSourceConfigs.keySet()) {
            if(targetDataSources.containsKey(dsName)) {//exclude duplication
                continue;
            }
            //第一次初始化时，会初始化DataSource
            targetDataSources.put(dsName, this.appContext.getBean(dsName, DataSource.class));
        }
        // Calls super directly because this class's own setters discard their argument.
        super.setTargetDataSources(targetDataSources);
        // The default name was checked against dataSourceConfigs in afterPropertiesSet, so it is
        // one of the keys put into this map.
        super.setDefaultTargetDataSource(targetDataSources.get(this.defaultDataSourceName));
        doSuperAfterPropertiesSet();//call `afterPropertiesSet()` method of superclass
    }

    /**
     * Ignores values set from bean configuration, so the targets come only from the properties
     * file through onApplicationEvent.
     */
    @Override
    public void setTargetDataSources(Map<Object, Object> targetDataSources) {
        //do nothing
    }

    /**
     * Likewise ignores an externally set default; dynamic.datasource.default in the file decides
     * it.
     */
    @Override
    public void setDefaultTargetDataSource(Object defaultTargetDataSource) {
        //do nothing
    }
    
    /**
     * Lets the event handler run the superclass initialization that this class's
     * afterPropertiesSet overrides.
     */
    private void doSuperAfterPropertiesSet() {
        super.afterPropertiesSet();
    }
    
    /**
     * 设置多数据源的公用配置情况
     * @param parentBeanName
     */
    public void setParentBeanName(String parentBeanName) {
        this.parentBeanName = parentBeanName;
    }
    /**
     * 设置多数据源的配置信息文件路径
     * @param dataSourceLocation
     */
    public void setDataSourceLocation(String dataSourceLocation) {
        // Required: afterPropertiesSet fails its assertion if this was never set.
        this.dataSourceLocation = dataSourceLocation;
    }
}
