/*
 * Holds one page of a paged document download: where the page starts, how many documents it holds,
 * how many exist in total and the URL to fetch it from, all kept as plain mutable fields.
 */
package com.belbeno.nexpose.nsc.exposure.analytics.asset.integration;

public class AgentAssetDownloadInfo {
    
    private int offset;
    private int numOfDocuments;
    private int totalDocuments;
    private String downloadUrl;
  
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getNumOfDocuments() {
        return numOfDocuments;
    }

    public void setNumOfDocuments(int numOfDocuments) {
        this.numOfDocuments = numOfDocuments;
    }

    public int getTotalDocuments() {
        return totalDocuments;
    }

    public void setTotalDocuments(int totalDocuments) {
        this.totalDocuments = totalDocuments;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public String toString() {
        // Renders all four fields on one line; a null URL prints as the text null, because string
        // concatenation converts it that way.
        return "offset: " + offset +
               ", num of doc: " + numOfDocuments +
               ", total: " + totalDocuments +
               ", url: " + downloadUrl;
                
    }

}
