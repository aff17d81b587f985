package com.belbeno.spring.rest.resource.assembler;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.rest.resource.factory.URLVersionedIdentifiableResourceFactory;

import org.springframework.data.domain.Page;
import org.springframework.data.web.HateoasPageableHandlerMethodArgumentResolver;
import org.springframework.data.web.PagedResourcesAssembler;
import org.springframework.hateoas.PagedResources;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.hateoas.ResourceSupport;
import org.springframework.web.util.UriComponents;

/**
 * Builds the resource of a page of objects, with the links to the other pages.
 *
 * @param <T> the object type
 */
public class RESTPagedResourcesAssembler<T> extends PagedResourcesAssembler<T> {

    public RESTPagedResourcesAssembler(HateoasPageableHandlerMethodArgumentResolver resolver, UriComponents baseUri) {
        super(resolver, baseUri);
    }

    /**
     * @param page a page of the objects, or of a subtype of them
     * @param factory makes the resource of an object
     * @param itemSelfLinkBuilder makes the self link of an object's resource
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends T, R extends ResourceSupport> PagedResources<R> toResource(Page<E> page, URLVersionedIdentifiableResourceFactory factory,
                                                                                ISelfLinkBuilder<E> itemSelfLinkBuilder) {
        ResourceAssembler<T, R> assembler = item -> (R) factory.newInstance((IIdentifiable) item, (ISelfLinkBuilder) itemSelfLinkBuilder);
        return toResource((Page<T>) page, assembler);
    }
}
