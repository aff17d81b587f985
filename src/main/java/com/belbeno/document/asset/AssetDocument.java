package com.belbeno.document.asset;

import java.util.Objects;
import com.belbeno.document.common.BaseDocument;

/**
 * The document of an asset: the asset, its assessments and a synopsis.
 */
public class AssetDocument extends BaseDocument
{
    private Asset m_asset;
    private Assessments m_assessments;
    private Synopsis m_synopsis;

    public Asset getAsset()
    {
        return m_asset;
    }

    public void setAsset(Asset asset)
    {
        m_asset = asset;
    }

    public AssetDocument withAsset(Asset asset)
    {
        m_asset = asset;
        return this;
    }

    public Assessments getAssessments()
    {
        return m_assessments;
    }

    public void setAssessments(Assessments assessments)
    {
        m_assessments = assessments;
    }

    public AssetDocument withAssessments(Assessments assessments)
    {
        m_assessments = assessments;
        return this;
    }

    public Synopsis getSynopsis()
    {
        return m_synopsis;
    }

    public void setSynopsis(Synopsis synopsis)
    {
        m_synopsis = synopsis;
    }

    public AssetDocument withSynopsis(Synopsis synopsis)
    {
        m_synopsis = synopsis;
        return this;
    }

    public AssetDocument withId(Long id)
    {
        setId(id);
        return this;
    }

    public AssetDocument withUuid(String uuid)
    {
        setUuid(uuid);
        return this;
    }

    public AssetDocument withSiloId(String siloId)
    {
        setSiloId(siloId);
        return this;
    }

    public AssetDocument withStatus(Status status)
    {
        setStatus(status);
        return this;
    }

    public AssetDocument withTimestamp(Long timestamp)
    {
        setTimestamp(timestamp);
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        if (!super.equals(object))
            return false;
        AssetDocument other = (AssetDocument)object;
        return Objects.equals(m_asset, other.m_asset) && Objects.equals(m_assessments, other.m_assessments) && Objects.equals(m_synopsis, other.m_synopsis);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), m_asset, m_assessments, m_synopsis);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "asset=" + m_asset + ", " + "assessments=" + m_assessments + ", " + "synopsis=" + m_synopsis + "]";
    }
}
