/*
 * Reads the Supported annotation from an annotated element and turns it into a version range for
 * the versioning framework. An element without the annotation yields null.
 */
package com.belbeno.nexpose.nsc.api;

import com.belbeno.spring.hateoas.version.IVersionDeclarationProcessor;
import com.belbeno.spring.hateoas.version.SupportedVersionRange;

import java.lang.reflect.AnnotatedElement;

import org.springframework.core.annotation.AnnotationUtils;

public class SupportedAnnotationVersionDeclarationProcessor implements IVersionDeclarationProcessor<APIVersion>
{
    @Override
    public SupportedVersionRange<APIVersion> getSupportedVersions(AnnotatedElement element)
    {
        // AnnotationUtils also finds Supported when it sits on another annotation of the element,
        // not only when it is placed directly.
        Supported supported = AnnotationUtils.getAnnotation(element, Supported.class);

        if (supported != null)
        {
            // experimental on either end means an experimental-only range
            if (supported.from().equals(APIVersion.EXPERIMENTAL) || supported.until().equals(APIVersion.EXPERIMENTAL))
            {
                // For example, from V3 until EXPERIMENTAL becomes EXPERIMENTAL to EXPERIMENTAL, so
                // V3 is left out of the range.
                return new SupportedVersionRange<>(APIVersion.EXPERIMENTAL, APIVersion.EXPERIMENTAL);
            }

            // Otherwise the annotated bounds pass through unchanged, for example V3 to the default
            // V3.
            return new SupportedVersionRange<>(supported.from(), supported.until());
        }

        return null;
    }
}
