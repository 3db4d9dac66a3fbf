/*
 * Scans chosen packages for classes carrying @Process and registers each as a bean built by the
 * processProxyBeanFactory bean's createProcessProxyBean method, given the class, process name and
 * description. Packages come from @EnableProcessing on the importing class, falling back to that
 * class's package. A class that fails to load or register is logged and skipped, so the remaining
 * processes still register.
 */
package io.taltenor.processing.config;

import io.taltenor.processing.stereotypes.Process;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.annotation.MergedAnnotations;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;

@Slf4j
public class EnableProcessingBeanDefinitionRegistrar
        implements ImportBeanDefinitionRegistrar, BeanClassLoaderAware {
    /**
     * Supplied by Spring through BeanClassLoaderAware before registerBeanDefinitions runs; both
     * the scan and the package lookup load classes through it.
     */
    private ClassLoader classLoader;

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void registerBeanDefinitions(final AnnotationMetadata metadata,
                                        final BeanDefinitionRegistry registry) {
        Set<String> basePackages = getBasePackages(metadata);
        scan(registry, basePackages);
    }

    private void scan(final BeanDefinitionRegistry registry,
                      final Set<String> basePackages) {

        // false drops the default @Component filters, so only the @Process filter below selects
        // candidates.
        ClassPathScanningCandidateComponentProvider provider
                = new ClassPathScanningCandidateComponentProvider(false);

        // true also accepts classes whose annotations are themselves meta-annotated with @Process.
        provider.addIncludeFilter(new AnnotationTypeFilter(Process.class, true));

        for (String basePackage : basePackages) {
            for (BeanDefinition beanDefinition : provider.findCandidateComponents(basePackage)) {
                try {
                    Class<?> clazz = classLoader.loadClass(beanDefinition.getBeanClassName());

                    // A merged lookup, so name and description set through a meta-annotation are
                    // read as well.
                    MergedAnnotations mergedAnnotations = MergedAnnotations.from(clazz);
                    MergedAnnotation<Process> processAnnotation
                            = mergedAnnotations.get(Process.class);

                    String name = processAnnotation.getString("name");
                    // A class OrderFlow with a blank name registers as OrderFlow, and a blank
                    // description then becomes OrderFlow too.
                    if (StringUtils.isBlank(name)) {
                        name = clazz.getSimpleName();
                    }

                    String description = processAnnotation.getString("description");
                    if (StringUtils.isBlank(description)) {
                        description = name;
                    }

                    // Keeps the scanned class name and origin, but the instance comes from the
                    // factory method set below rather than the class constructor; non-lazy, so it
                    // is built at startup.
                    GenericBeanDefinition proxyBeanDefinition = new GenericBeanDefinition();
                    proxyBeanDefinition.setBeanClassName(beanDefinition.getBeanClassName());
                    proxyBeanDefinition.setOriginatingBeanDefinition(beanDefinition);
                    proxyBeanDefinition.setLazyInit(false);

                    ConstructorArgumentValues args = new ConstructorArgumentValues();
                    args.addGenericArgumentValue(clazz);
                    args.addGenericArgumentValue(name);
                    args.addGenericArgumentValue(description);

                    proxyBeanDefinition.setConstructorArgumentValues(args);

                    proxyBeanDefinition.setFactoryBeanName("processProxyBeanFactory");
                    proxyBeanDefinition.setFactoryMethodName("createProcessProxyBean");
                    proxyBeanDefinition.setAutowireCandidate(true);

                    // The bean name is the process name, so two processes with the same name
                    // target the same bean definition name.
                    registry.registerBeanDefinition(name, proxyBeanDefinition);
                } catch (Exception e) {
                    log.error("Unable to create proxy for {}", beanDefinition.getBeanClassName(), e);
                }
            }
        }
    }

    private Set<String> getBasePackages(final AnnotationMetadata metadata) {
        final Map<String, Object> attributes
                = metadata.getAnnotationAttributes(EnableProcessing.class.getCanonicalName());

        String[] basePackageConfig;
        if (attributes != null && !attributes.isEmpty()) {
            AnnotationAttributes annotationAttributes
                    = new AnnotationAttributes(attributes);

            basePackageConfig = annotationAttributes.getStringArray("basePackages");
        } else {
            basePackageConfig = new String[0];
        }

        Set<String> packagesToScan = Arrays.stream(basePackageConfig)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());

        if (packagesToScan.isEmpty()) {
            try {
                Class<?> introspectedClass = classLoader.loadClass(metadata.getClassName());
                String packageName = introspectedClass.getPackageName();
                log.debug("Scanning {}", packageName);
                return Set.of(packageName);
            } catch (ClassNotFoundException e) {
                log.warn("Unable to load class {} when determining base packages", metadata.getClassName());
                // With no resolvable package the scan covers nothing and no processes register.
                return Set.of();
            }
        } else {
            log.debug("Scanning {}", String.join(",", packagesToScan));
            return packagesToScan;
        }
    }
}
