/*
 * Exposes a scheduler Blackout's repeaters to the API as a list of BlackoutRepeaterResource views.
 * The Blackout is kept in its own field rather than passed to the superclass constructor, and
 * getRepeaters() reads it on each call.
 */
package com.belbeno.nexpose.nsc.api.site.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.scan.BlackoutRepeater;
import com.belbeno.scheduler.Blackout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BlackoutResource extends APIComposedResource<Blackout> {

    private final Blackout m_blackout;

    public BlackoutResource(Blackout blackout) {
        m_blackout = blackout;
    }

    @JsonProperty("blackouts")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public List<BlackoutRepeaterResource> getRepeaters() {
        List<BlackoutRepeaterResource> resources = new ArrayList<>();
        // The iterator is untyped, so each element is cast to BlackoutRepeater, and an element of
        // another type would throw ClassCastException. A fresh list is built per call and is empty
        // when the blackout has no repeaters.
        for (Iterator<?> iterator = m_blackout.getRepeaters(); iterator.hasNext();) {
            BlackoutRepeater repeater = (BlackoutRepeater) iterator.next();
            resources.add(new BlackoutRepeaterResource(repeater));
        }
        return resources;
    }
}
