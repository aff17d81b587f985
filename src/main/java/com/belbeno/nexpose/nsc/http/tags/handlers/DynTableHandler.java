/*
 * Renders a loadDynTable tag into an empty container div and an inline script that defines a
 * function named LoadDynTable_ followed by the tableID. That function fills a tableDef object
 * literal from the tag's child tags, the parameters found by findParameter and the current user's
 * saved preferences. It then calls LoadDynTableFromURI with the container element, a load URI and
 * tableDef. The URI comes from the tag's uri parameter or its cachedURI child, gets printDocType
 * and tableID appended, and has uriParam children merged in. outputJSONParams and outputChildText
 * turn child tags into object literals and raw script text. Unless lazyLoad is "true", the
 * function is registered to run on page load.
 */
package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.google.common.collect.Iterators;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.http.tags.TextTag;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for the <loadDynTable> tag. This tag outputs a template for a dynamic table that
 * can be initialized later - complete with hooks for sorting by columns etc.
 */
public class DynTableHandler
    extends BaseTagHandler
{

    private static final int DEFAULT_MAX_ROWS = 10;
    
    /**
     * Handler callback for the loadDynTable tag.
     */
    public void tag_loadDynTable(Tag t, HttpServletRequest req, HttpServletResponse resp)
        throws TagException, IOException
    {
        Writer w = resp.getWriter();
        // The required tableID is used in four places: the div id, the function name suffix, the
        // preference key prefix and the tableID query parameter.
        String paramName = getRequiredParam(t, "tableID");
        String uri = t.getParam("uri");
        // A blank uri is rebuilt from the cachedURI child. For type "user" with user ID 42 and
        // name "assets", it becomes /users/42/tables/assets.xml. With no current user, -1 replaces
        // the ID.
        if (uri==null || uri.trim().length()==0) {
            Tag cachedUri = t.getFirstChild("cachedURI");
            if ("user".equals(cachedUri.getParam("type"))) {
                UserID uid = getCurrentUser();
                uri = "/users/" + (uid != null ? uid.getID() : -1);
            }
            String name = cachedUri.getParam("name");
            if (name!=null && name.trim().length()>0) {
                uri = uri + "/tables/" + name + ".xml";
            }
        }

        // Rows per page starts at 10. The maxRowsPerPage parameter overrides it, and a non-numeric
        // value is logged and ignored.
        int maxRowsPerPage = 10;
        try {
            String maxRowsStr = findParameter(t, req, "maxRowsPerPage");
            if (maxRowsStr != null && !maxRowsStr.isEmpty()) {
                maxRowsPerPage = Integer.parseInt(maxRowsStr);
            }
        } catch (NumberFormatException nfe) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to process rows per page setting for " + paramName
                    + ": " + nfe.getMessage());
        }
        try{
            String prefKey = paramName + ".rowsPerPage";
            // The saved preference key is the tableID plus ".rowsPerPage", and it overrides the
            // parameter. For example, a saved "25" wins over a tag value of 50, while a
            // non-numeric preference is logged and the earlier value is kept.
            String prefValue = (String)NexsharedAvoidUsingMeBeanProvider.getUserRepository()
            						.getPreferences(getCurrentUser(), prefKey).get(prefKey);
            if(prefValue != null && !prefValue.isEmpty()) {
            	maxRowsPerPage = Integer.parseInt(prefValue);
            }
        } catch(NumberFormatException nfe) {
        	     LoggerConstants.DEFAULT_LOGGER.error("Failed to process rows per page user preference for " + paramName
                         + ": " + nfe.getMessage());
        }

        //output div for table
        w.write("\n<div id=\"");
        // The id is HTML-escaped here, while the script below uses JavaScript escaping for the
        // same ID inside string literals.
        writeEscaped(w, paramName);
        w.write("\" class=\"dynTableContainer\"></div>");
        //output javascript to intialize table
        w.write("\n<script type=\"text/javascript\">\n");
        String scriptPrefix = "LoadDynTable_";
        // For tableID "assets", the function is named LoadDynTable_assets.
        String functionName = scriptPrefix + paramName;
        w.write("function ");
        w.write(functionName);
        w.write("() {\n");
        //output the table definition
        w.write("var tableDef;\n");
        // hasNext only peeks, but outputJSONParams drains these iterators, which is why uriParam
        // children are fetched again for the URI.
        Iterator<Tag> customizeColumns = t.getChildrenNamed("customizeColumn");
        Iterator<Tag> insertColumns = t.getChildrenNamed("insertColumn");
        Iterator<Tag> addColumns = t.getChildrenNamed("addColumn");
        Iterator<Tag> sortColumns = t.getChildrenNamed("sortColumn");
        Iterator<Tag> uriParams = t.getChildrenNamed("uriParam");
        Tag postLoadFunction = t.getFirstChild("postLoadFunction");
        Tag postDisplayFunction = t.getFirstChild("postDisplayFunction");
        Tag loadingMsg = t.getFirstChild("loadingMsg");
        Tag noDataMsg = t.getFirstChild("noDataMsg");
        Tag divAttributes = t.getFirstChild("divAttributes");
        
        String showModalProgressBar = findParameter(t, req, "showModalProgressBar");
        String mouseScroll = findParameter(t, req, "mouseScroll");
        String filterHeader = findParameter(t, req, "filterHeader");
        // Saved sort order is stored under the tableID plus ".sorting.columns".
        String sortkey = paramName + ".sorting.columns";
        String sortSettings = (String)NexsharedAvoidUsingMeBeanProvider.getUserRepository().getPreferences(getCurrentUser(), sortkey).get(sortkey);
        // Becomes true once any property is written, so every later property is preceded by a
        // comma and newline.
        boolean first = false;
        // Because rows per page is 10 unless changed, tableDef is built unless rows is 0 or a
        // negative value other than -1 and nothing else is present.
        boolean hasTableDef =
            customizeColumns.hasNext() || 
            insertColumns.hasNext() || 
            addColumns.hasNext() ||
            sortColumns.hasNext() ||
            uriParams.hasNext() ||
            postLoadFunction!=null ||
            postDisplayFunction!=null ||
            loadingMsg!=null ||
            noDataMsg!=null ||
            divAttributes!=null || 
            maxRowsPerPage>0 ||
            maxRowsPerPage==-1 ||
            showModalProgressBar!=null ||
            mouseScroll!=null ||
            filterHeader!=null ||
            (sortSettings != null && sortSettings.length()!=0);
        if (hasTableDef) {
            w.write("tableDef = {\n");
        }
        // The value is emitted as a quoted string, for example 'maxRowsPerPage': '25'. The value
        // -1 passes through unchanged.
        if(maxRowsPerPage>0 || maxRowsPerPage==-1) {
            w.write("'maxRowsPerPage'");
            w.write(": '");
            w.write(Integer.toString(maxRowsPerPage));
            w.write("'");
            first = true;
        }
        
        // These flags are passed through as escaped string literals whatever text they contain.
        if (showModalProgressBar != null) {
            if (first) {
                w.write(",\n");
            }
            w.write("'showModalProgressBar'");
            w.write(": '");
            w.write(StringUtils.javaScriptEscape(showModalProgressBar));
            w.write("'");
            first = true;
        }
        
        if (mouseScroll != null) {
            if (first) {
                w.write(",\n");
            }
            w.write("'mouseScroll'");
            w.write(": '");
            w.write(StringUtils.javaScriptEscape(mouseScroll));
            w.write("'");
            first = true;
        }
        if (filterHeader != null) {
        	if(first) {
        		w.write(",\n");
        	}
        	w.write("'filterHeader'");
        	w.write(": '");
        	w.write(StringUtils.javaScriptEscape(filterHeader));
        	w.write("'");
        	first = true;
        }
        
        // Each column list becomes an array of object literals built from the child tags'
        // attributes by outputJSONParams.
        if (customizeColumns.hasNext()) {
            if(first){
                w.write(",\n");
            } else{
                first=true;
            }
            w.write("'customizeColumns'");
            w.write(": [");
            outputJSONParams(customizeColumns, w);
            w.write("]");
        }
        if (insertColumns.hasNext()) {
            if(first){
                w.write(",\n");
            } else{
                first=true;
            }
            w.write("'insertColumns'");
            w.write(": [");
            outputJSONParams(insertColumns, w);
            w.write("]");
        }
        if (addColumns.hasNext()) {
            if (first) {
                w.write(",\n");
            }
            else {
                first = true;
            }
            w.write("'addColumns'");
            w.write(": [");
            outputJSONParams(addColumns, w);
            w.write("]\n");
            w.write("\n");
        }
        
        // look for user sorting preference
        // A non-empty saved sorting preference takes precedence, and sortColumn children are then
        // ignored. The format is comma-separated "column[:mode]". For example, "name:-1,risk"
        // gives descending on name and ascending on risk.
        if (sortSettings != null && sortSettings.length()!=0) {
            if (first) {
                w.write(",\n");
            }
            else {
                first = true;
            }
            w.write("'sortColumns'");
            w.write(": [");
            StringTokenizer st = new StringTokenizer(sortSettings, ",");
            while(st.hasMoreTokens())
            {
                String sortToken = st.nextToken();
                // Each token is a column name, optionally followed by ":" and a mode. A mode after
                // the colon that is not numeric throws NumberFormatException, which this method
                // does not catch.
                int i = sortToken.indexOf(':');
                // sort mode: 1 = ascending, -1 = descending
                int mode = 1;
                if(i != -1)
                {
                    mode = Integer.parseInt(sortToken.substring(i + 1));
                    sortToken = sortToken.substring(0, i);
                }
                w.write("{");
                // A mode other than 1 or -1, such as "risk:0", writes only the name. For example,
                // "name:-1,risk" yields {'descending': '1','name': 'name'},{'ascending':
                // '1','name': 'risk'}.
                if(mode == -1)
                    w.write("'descending': '1',");
                else
                if(mode == 1)
                    w.write("'ascending': '1',");
                w.write("'name': '");
                w.write(StringUtils.javaScriptEscape(sortToken));
                w.write("'}");
                if(st.hasMoreTokens())
                    w.write(",");
            }
            w.write("]\n");
        } else if (sortColumns.hasNext()) {
            if (first) {
                w.write(",\n");
            }
            else {
                first = true;
            }
            w.write("'sortColumns'");
            w.write(": [");
            outputJSONParams(sortColumns, w);
            w.write("]\n");
        }
        // The callback text is written raw, not quoted or escaped, so it must be a valid script
        // expression.
        if (postLoadFunction!=null) {
            if (first) {
                w.write(",\n");
            }
            else {
                first = true;
            }
            outputChildText("'postLoadFunction'", postLoadFunction, w);   
        }
        if (postDisplayFunction!=null) {
            if (first) {
                w.write(",\n");
            }
            else {
                first = true;
            }
            outputChildText("'postDisplayFunction'", postDisplayFunction, w);
            
        }
        if (loadingMsg!=null) {
            if (first) {
                w.write(",\n");
            }
            else {
                first = true;
            }
            w.write("'loadingMsg'");
            w.write(": '");
            // All text children are escaped and concatenated into one quoted string. Without text
            // children the message is ''.
            Iterator<Tag> texts = loadingMsg.getChildrenNamed("text");
            if (texts.hasNext()) {
                while(texts.hasNext()) {
                    TextTag text = (TextTag)texts.next();
                    w.write(StringUtils.javaScriptEscape(text.getText()));
                }
            }
            w.write("'");
        }
        if (noDataMsg!=null) {
            if (first) {
                w.write(",\n");
            }
            else {
                first = true;
            }
            w.write("'noDataMsg'");
            w.write(": '");
            Iterator<Tag> texts = noDataMsg.getChildrenNamed("text");
            if (texts.hasNext()) {
                while(texts.hasNext()) {
                    TextTag text = (TextTag)texts.next();
                    w.write(StringUtils.javaScriptEscape(text.getText()));
                }
            }
            w.write("'");
        }        
        if (divAttributes!=null) {
            if (first) {
                w.write(",\n");
            }
            else {
                first = true;
            }
            w.write("'divAttributes'");
            w.write(": [");
            // The single divAttributes tag is wrapped in an iterator, so it becomes a one-element
            // array holding its attributes.
            outputJSONParams(Iterators.singletonIterator(divAttributes), w);
            w.write("]\n");
        }

        // uriParam children become an object mapping each name to its value, such as {'page':
        // '3'}. This drains the iterator.
        if (uriParams.hasNext()) {
            if (first) {
                w.write(",\n");
            }
            else {
                first = true;
            }
            w.write("'uriParams'");
            w.write(": {");
            boolean firstParamList = true;
            while (uriParams.hasNext()) {
                Tag uriParam = (Tag)uriParams.next();
                String uriParamName = uriParam.getParam("name");
                String uriParamValue = uriParam.getParam("value");
                if (firstParamList) {
                    w.write("\n'");
                    firstParamList = false;
                }else{
                    w.write(",\n'");
                }
                w.write(StringUtils.javaScriptEscape(uriParamName));
                w.write("': '");
                w.write(StringUtils.javaScriptEscape(uriParamValue));
                w.write("'");
            }
            w.write("}\n");
        }
        
        if (hasTableDef) {
            w.write("};\n");
        }

        String loadURI;
        // The separator depends on whether a query already exists. For example, /data/t.xml?x=1
        // with tableID assets gives /data/t.xml?x=1&printDocType=0&tableID=assets.
        if (uri.indexOf('?')>=0) {
            loadURI = uri + "&printDocType=0&tableID=" + paramName;
        }
        else {
            loadURI = uri + "?printDocType=0&tableID=" + paramName;
        }
        // A fresh iterator is needed because the tableDef output above consumed the first one.
        uriParams = t.getChildrenNamed("uriParam");
        while (uriParams.hasNext()) {
            Tag uriParam = (Tag)uriParams.next();
            String uriParamName = uriParam.getParam("name");
            String uriParamValue = uriParam.getParam("value");
            // An existing name= entry has its value replaced only when the new value is non-blank.
            // For example, page=1 with uriParam page=3 gives page=3. replaceAll treats the name as
            // regex and the value as replacement syntax, so characters such as $ or \ take their
            // regex meaning.
            if (loadURI.contains(uriParamName+'=')) {
                if (uriParamValue != null && !uriParamValue.trim().isEmpty()) {
                  loadURI = loadURI.replaceAll("(" + uriParamName+'=' +"[^& ]*)", uriParamName + '=' + uriParamValue);
               }
            }
            else {
                // Always joined with "&", because loadURI already holds a query string at this
                // point.
                loadURI += "&" + uriParamName + '=' + uriParamValue;
            }
        }

        w.write("LoadDynTableFromURI(document.getElementById('");
        w.write(StringUtils.javaScriptEscape(paramName));
        w.write("'), '");
        w.write(StringUtils.javaScriptEscape(loadURI));
        w.write("', tableDef);\n");
        w.write("}\n");
        String lazyLoad = findParameter(t, req, "lazyLoad");
        // With lazyLoad exactly "true", nothing here invokes the function, so the page has to call
        // it by name.
        if (lazyLoad == null || !"true".equals(lazyLoad)) {
            w.write("registerOnloadListener(" + functionName + ");\n");
        }
        w.write("</script>");
    }
    
    /**
     * Writes the given property name, ": " and the raw text of every text child joined together,
     * without escaping. It writes nothing at all when there are no text children.
     */
    private void outputChildText(String name, Tag parent, Writer w)
        throws IOException
    {
        Iterator<Tag> texts = parent.getChildrenNamed("text");
        if (texts.hasNext()) {
            w.write(name);
            w.write(": ");
            while(texts.hasNext()) {
                TextTag text = (TextTag)texts.next();
                w.write(text.getText());
            } 
        }
    }

    /**
     * Turns each tag into an object literal of its attributes, separated by commas, and drains the
     * iterator. An attribute such as formatter="javascript:fmtDate" is emitted raw as 'formatter':
     * fmtDate.
     */
    private void outputJSONParams(Iterator<Tag> tags, Writer w) throws IOException{
        while(tags.hasNext()) {
            w.write("\n{");
            Tag child = tags.next(); 
            // get attributes
            Iterator<String> paramKeys = child.getParamKeys().iterator();
            while(paramKeys.hasNext()) {
                String key = paramKeys.next();
                w.write("'");
                w.write(StringUtils.javaScriptEscape(key));
                w.write("': ");
                String val = child.getParam(key);
                if (val.startsWith("javascript:")) {
                    w.write(val.substring("javascript:".length()));
                }
                else {
                    w.write("'");
                    w.write(StringUtils.javaScriptEscape(val ));
                    w.write("'");
                }
                if(paramKeys.hasNext())
                {
                    w.write(",");
                }
            }
            
            // Only toSortKey, formatter and decorator child tags add properties, each with raw
            // script text. Any other child tags are ignored.
            Iterator<Tag> childChildTags = child.getChildren();
            while(childChildTags.hasNext()) {
                Tag cFunc = childChildTags.next();
                if (cFunc.getTagName().equals("toSortKey")) {
                    outputChildText(", 'toSortKey'", cFunc, w);
                }
                else if (cFunc.getTagName().equals("formatter")) {
                    outputChildText(", 'formatter'", cFunc, w);
                }
                else if (cFunc.getTagName().equals("decorator")) {
                    outputChildText(", 'decorator'", cFunc, w);
                }
            }
            w.write("}");
            if(tags.hasNext())
                w.write(",");
        }
    }
}
