/*
 * Builds a report section that lists the users and groups found on each scanned node, one table
 * per node. populate asks the data store to stream listings back into handleUserListing and
 * handleGroupListing, which run the service and node checks in onService and onNode before writing
 * rows through addEntry. m_lastName is shared by these callbacks, so a name repeated back-to-back
 * for the same node and service is written once. initialize must run before the handlers, because
 * it loads the localized headings and the attribute formatter they use.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.UnorderedList;
import com.belbeno.net.IAddress;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * @exclude
 *
 */
public class UserGroupListing extends ResourceListing
        implements IUserListingHandler, IGroupListingHandler {

    // Manifest keys.
    private String m_title;
    private String m_nameUsers;
    private String m_type;
    private String m_typeUser, m_typeGroup;
    private String m_moreInfo;

    private String m_nothingFound;
    private String m_attributeFormat;
    private MessageFormat m_attributeFormatter;

    // Report specific.
    private Table m_table;
    /**
     * Name of the last user or group written; a listing with the same name is skipped until onNode
     * or onService sees a change and clears it.
     */
    private String m_lastName;

    /**
     * @see com.belbeno.nexpose.report.ResourceListing#getName()
     */
    @Override
    public String getName() {
        return "Discovered Users and Groups";
    }

    @Override
    public void initialize(ILegacyReportCreationContext cc) {
        super.initialize(cc);

        ResourceBundle bundle =
                cc.loadResources("com.belbeno.nexpose.report.UserGroupListing");
        m_title = bundle.getString("title");
        m_nameUsers = bundle.getString("name");
        m_type = bundle.getString("type");
        m_typeUser = bundle.getString("typeUser");
        m_typeGroup = bundle.getString("typeGroup");
        m_moreInfo = bundle.getString("moreInfo");
        m_nothingFound = bundle.getString("nothingFound");

        // The formatter gets two arguments in addEntry, the attribute key and its value, so the
        // pattern can place them as {0} and {1}.
        m_attributeFormat = bundle.getString("attributeFormat");
        m_attributeFormatter =
                new MessageFormat(m_attributeFormat, cc.getReportLocale());
        bundle = null;
    }

    @Override
    public void build(ILegacyReportCreationContext cc) throws ReportException {
        buildContent(cc, m_title, m_nothingFound);
    }

    @Override
    protected void populate(ILegacyReportCreationContext cc) throws ReportException {
        try {
            // This object is passed as both the user and the group handler, so both kinds of
            // listing arrive at the callbacks below in the order the data store produces them.
            cc.getDataStoreManager().userGroupListing(this, this);
        } catch (SQLException x) {
            // A SQLException is rethrown unchecked, with this section's name in the message,
            // rather than as a ReportException.
            throw new RuntimeException("Error encountered creating section: " + getName(), x);
        }
    }

    /**
     * When we move to a new node we have to start a new table.
     */
    @Override
    protected void prepareForNewNode(
            final ILegacyReportCreationContext cc, Section section) {

        // A fresh table for each node; addEntry always appends to the table created here most
        // recently.
        m_table = new Table(null);

        // Create a header using the first row of the table.
        TableRow row = addRow(m_table);
        // The widths 33, 10 and 57 add up to 100 across the three columns.
        addHeader(row, m_nameUsers).setAttribute("width", "33");
        addHeader(row, m_type).setAttribute("width", "10");
        addHeader(row, m_moreInfo).setAttribute("width", "57");

        section.addChild(m_table);
    }

    /**
     * Resets the last user or group name when the service changes, then
     * passes the service on to the super class.
     */
    @Override
    protected void onService(
            final ILegacyReportCreationContext cc, final String service) {

        // The comparison runs before the super call, so it sees the service held before
        // super.onService handles this one; a null previous service also clears the name.
        if (m_lastSvc == null || !m_lastSvc.equals(service))
            m_lastName = null;

        super.onService(cc, service);
    }

    /**
     * Resets the last user or group name when the node changes, then
     * passes the node on to the super class.
     */
    @Override
    protected void onNode(
            final ILegacyReportCreationContext cc, 
            final long nodeID, 
            final String node) 
            throws ReportException {

        // Same rule as onService, applied to the node string; the check again comes before the
        // super call.
        if (m_lastNode == null || !m_lastNode.equals(node))
            m_lastName = null;

        super.onNode(cc, nodeID, node);
    }

    @Override
    public void handleUserListing(ILegacyReportCreationContext cc, long nodeID,
            String serviceName, IAddress<?> node, int id, String name, String fullName,
            Map<String, String> info) throws ReportException {

        if (name == null)
            return;

        // The service and node checks come before the duplicate test, so a name repeated on a
        // different node or service is not skipped.
        onService(cc, serviceName);
        onNode(cc, nodeID, node.toString());

        if (name.equals(m_lastName))
            return;

        m_lastName = name;

        // The full name is added only when it differs from the login name; for example, name root
        // with full name root adds nothing. The info map passed in is modified in place.
        if (fullName != null && !name.equals(fullName))
            info.put("full-name", fullName);

        // A zero or negative id is treated as absent and is not listed.
        if (id > 0)
            info.put("user-id", Integer.toString(id));

        addEntry(name, m_typeUser, info);
    }

    @Override
    public void handleGroupListing(ILegacyReportCreationContext cc, long nodeID,
            String serviceName, IAddress<?> node, final int id, final String name,
            final Map<String, String> info) throws ReportException {

        if (name == null)
            return;

        onService(cc, serviceName);
        onNode(cc, nodeID, node.toString());

        if (name.equals(m_lastName))
            return;

        m_lastName = name;

        // As with users, only a positive group id is added to the attributes.
        if (id > 0)
            info.put("group-id", Integer.toString(id));

        addEntry(name, m_typeGroup, info);
    }

    /**
     * Adds an entry to the table.
     *
     * @param name The name of the entry.
     * @param type The type of this entry.
     * @param info The additional information to show.
     */
    protected void addEntry(String name, String type, Map<String, String> info) {

        // The attributes are listed in a compact list in the last cell.
        if (info.size() > 0) {

            // The row gets name and type cells, and the third cell is built here to hold the
            // attribute list.
            TableRow row = addRow(m_table, name, type);
            TableCell cell = new TableCell();
            row.addChild(cell);

            UnorderedList list = new UnorderedList();
            list.setAttribute("class", "compactList");
            cell.addChild(list);

            String name2, value;
            // Items follow the map's own iteration order.
            for (Iterator<String> i = info.keySet().iterator(); i.hasNext();) {

                name2 = i.next();
                value = info.get(name2);

                newListItem(list, m_attributeFormatter.format(new Object[] {
                        name2, value }));
            }

        } else {
            // With no attributes, an empty third cell keeps the row at three columns to match the
            // header.
            addRow(m_table, name, type, "");
        }
    }
}
