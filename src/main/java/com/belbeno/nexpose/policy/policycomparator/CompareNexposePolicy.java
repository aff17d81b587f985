/*
 * Builds a side-by-side comparison of two Nexpose policies for the policy comparison framework. It
 * gathers every section and setting name from both policies' settings objects, then emits one row
 * per section and name pair. Each row holds both values and a match flag, which is decided per
 * setting: numeric for one name, date-based for another, and plain string equality otherwise.
 * Display names come from the resource bundle.
 */
package com.belbeno.nexpose.policy.policycomparator;

import com.mcafee.epo.policy.comparison.PolicyObjectComparatorBase;
import com.mcafee.epo.policy.comparison.exception.PolicyComparisonException;
import com.mcafee.epo.policy.model.PolicyObject;
import com.mcafee.epo.policy.model.PolicySettings;
import com.mcafee.epo.product.comparison.ComparisonResult;
import com.mcafee.epo.product.comparison.Section;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CompareNexposePolicy extends PolicyObjectComparatorBase {

    private Locale locale = null;

    private static final Logger log = Logger.getLogger(CompareNexposePolicy.class);
    private static final String prefix = "nexpose";

    public CompareNexposePolicy() {

    }

    @Override
    public ComparisonResult comparePolicies(PolicyObject working, PolicyObject baseline) throws PolicyComparisonException {
    	PolicySettings ps1 = null;

        // If either policy is null, no result is built and a PolicyComparisonException is thrown
        // at the end.
        if((working != null) && (baseline != null)){
            ComparisonResult result = new ComparisonResult(getLocale());
            try{
                List<PolicySettings> workingSettingsList = new LinkedList<PolicySettings>();
                for (Iterator<PolicySettings> iterator = working.getPolicySettingsList().iterator(); iterator.hasNext();) {
                    ps1 = iterator.next();
                    workingSettingsList.add(ps1);
                }

                List<PolicySettings> baselineSettingsList = new LinkedList<PolicySettings>();
                for (Iterator<PolicySettings> iterator = baseline.getPolicySettingsList().iterator(); iterator.hasNext();) {
                    ps1 = iterator.next();
                    baselineSettingsList.add(ps1);
                }

                Set<String> sectionSet = new HashSet<String>();
                Set<String> settingSet = new HashSet<String>();
                // sectionSet grows across iterations, so each settings object is asked for its
                // names in every section seen so far, including sections from earlier objects.
                // settingSet is one flat set shared by all sections.
                for (int i = 0, iter = workingSettingsList.size(); i < iter; i++) {
                    sectionSet.addAll(workingSettingsList.get(i).getSectionNameSet());
                    for (String sectionName : sectionSet) {
                        settingSet.addAll(workingSettingsList.get(i).getSettingNamesForSection(sectionName));
                    }
                }
                for (int i = 0, iter = baselineSettingsList.size(); i < iter; i++) {
                    sectionSet.addAll(baselineSettingsList.get(i).getSectionNameSet());
                    for (String sectionName : sectionSet) {
                        settingSet.addAll(baselineSettingsList.get(i).getSettingNamesForSection(sectionName));
                    }
                }
                // Each section gets a row for every collected setting name, even names that were
                // only found in another section.
                for (String sectionName : sectionSet) {
                    Section section = result.createSection(sectionName);
                    for (String settingName : settingSet) {
                        String settingValueFromWorking = getSettingValue(workingSettingsList, sectionName, settingName);
                        String settingValueFromBaseLine = getSettingValue(baselineSettingsList, sectionName, settingName);
                        boolean isSettingValueMatched =true;
                        // The values are compared as integers, so "007" and "7" match. A value
                        // that does not parse marks the row as unmatched.
                        if( (settingValueFromWorking != null ) && (settingValueFromBaseLine !=null) && ( (settingName.equals("nexposeIntegerBox") ) )){
                            try{
                                isSettingValueMatched = (Integer.parseInt(settingValueFromWorking) == Integer.parseInt(settingValueFromBaseLine));
                            }catch(NumberFormatException ne)
                            {
                                isSettingValueMatched = false;
                                log.error(ne.getMessage());
                            }
                        }
                        else if( (settingValueFromWorking != null ) && (settingValueFromBaseLine !=null) && (settingName.equals("nexposeTextBox"))){
                            try{
                                // The values are parsed as dd/MM/yyyy dates and compared as dates,
                                // so values whose day or month digits are padded differently still
                                // match. A parse failure marks the row as unmatched.
                                SimpleDateFormat sdformat = new SimpleDateFormat("dd/MM/yyyy");
                                Date date1 = sdformat.parse(settingValueFromWorking);
                                Date date2 = sdformat.parse(settingValueFromBaseLine);
                                if(date1.compareTo(date2) == 0){
                                    isSettingValueMatched = true;
                                } else {
                                    isSettingValueMatched = false;
                                }
                            }
                            catch( Exception ne)
                            {
                                isSettingValueMatched = false;
                                log.error(ne.getMessage());
                            }
                        }
                        else{
                            // Any other name, or a row with a null value, falls back to null-aware
                            // string equality.
                            isSettingValueMatched = isEquals(settingValueFromWorking, settingValueFromBaseLine);
                        }
                        section.addSetting(getDisplayName(settingName), settingValueFromWorking, settingValueFromBaseLine, isSettingValueMatched);
                    }
                    result.addSection(section);
                }
            } catch(Exception e){
                log.error("comparePolicies failure: " + e.getMessage() );
            }
            return result;
        }
        throw new PolicyComparisonException("Left or Right policy is null!");
    }

    /**
     * Returns the first non-blank value for the pair across the list. If none is non-blank, it
     * returns the last element's value, which may be blank or null. An empty list gives null.
     */
    private String getSettingValue(List<PolicySettings> workingSettingsList, String sectionName, String settingName){
        String settingValueFromPS = null;
        for (PolicySettings ps : workingSettingsList) {
            settingValueFromPS = ps.getSetting(sectionName, settingName);
            if (StringUtils.isNotBlank(settingValueFromPS)) {
                break;
            }
        }
        return settingValueFromPS;
    }

    /**
     * Two nulls count as equal, a single null counts as unequal, and otherwise String.equals
     * decides.
     */
    private boolean isEquals(String settingValueFromWorking, String settingValueFromBaseLine){
        boolean isSettingValueMatched = true;
        if (settingValueFromWorking != null && settingValueFromBaseLine !=null){
            isSettingValueMatched = settingValueFromWorking.equals(settingValueFromBaseLine);
        } else if (settingValueFromWorking == null && settingValueFromBaseLine ==null){
            isSettingValueMatched = true;
        } else {
            isSettingValueMatched = false;
        }
        return isSettingValueMatched;
    }

    /**
     * Looks up the resource key built from the prefix, so "nexposeTextBox" becomes
     * "nexpose.nexposeTextBox".
     */
    private String getDisplayName(String displayName){

        return getResource().getString(prefix + "." + displayName, locale);
    }

}
