/*
 * Wraps a resource in a HAL EntityModel with one self link built from the controller class's
 * mapping, an optional context segment and the resource's id, which is read by reflection.
 */
package io.taltenor.processing.util;

import java.util.LinkedList;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

@Slf4j
@UtilityClass
public class HalUtil {

    public static <R> EntityModel<R> relink(R resource, Object controller) {
        return relink(resource, controller, null);
    }

    public static <R> EntityModel<R> relink(R resource, Object controller, String context) {
        var links = new LinkedList<Link>();
        // The getId method is looked up on the runtime class; if there is none, Assert throws
        // IllegalArgumentException before any link is built.
        var idMethod = ReflectionUtils.findMethod(resource.getClass(), "getId");
        Assert.notNull(idMethod, "No 'getId' method on the resource, unable to create hal links");
        // Example: a controller mapped at /processes, context "steps" and id 42 give
        // /processes/steps/42; with the one-argument overload the context is null and the link is
        // /processes/42.
        links.add(WebMvcLinkBuilder.linkTo(controller.getClass())
                .slash(context)
                .slash(ReflectionUtils.invokeMethod(idMethod, resource))
                .withSelfRel());
        return EntityModel.of(resource, links);
    }
}
