/*
 * Builds the policy evaluation section of a cumulative report from results supplied one at a time
 * by the data store manager. initialize loads every localized string, and build then adds the top
 * section and hands this object to the manager as the result handler. Each time the device name
 * changes, handlePolicyEvalResult closes the previous device with a summary sentence, opens a new
 * subsection with a title and intro paragraph, and resets the per-device counters. Result rows go
 * into a table that is created only when the first row for a device needs one. Results must arrive
 * grouped by device, because a device seen again after another device gets a second subsection.
 * initialize has to run before build.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;


/**
 * Keeps the state of the device currently being written in fields, so this class expects only one
 * build to be in progress at a time.
 */
public class PolicyEvaluation
    extends ReportSection 
    implements IPolicyEvalResultHandler
{
    
    /**
     * The same name appears in the error message thrown by build.
     */
    public String getName() {
        return "Policy Evaluation";
    }

    /**
     * Every key is read once here; a key missing from the bundle makes getString throw
     * MissingResourceException before any report content is built.
     */
    public void initialize( ILegacyReportCreationContext _ctx ) {

        ResourceBundle res =
            _ctx.loadResources("com.belbeno.nexpose.report.PolicyEvaluation");

        this.m_title = res.getString( "title" );
        this.m_noEvalsPerformed = res.getString( "noEvalsPerformed" );

        this.m_evalTitle = res.getString( "evalTitle" );
        this.m_evalTitleWithNodeName = res.getString( "evalTitleWithNodeName" );
        
        this.m_evalIntro = res.getString( "evalIntro" );
        this.m_sentenceSep = res.getString( "sentenceSep" );

        this.m_conformanceNoErrors = res.getString( "conformanceNoErrors" );
        this.m_conformanceOneError = res.getString( "conformanceOneError" );
        this.m_conformanceMultErrors = res.getString( "conformanceMultErrors" );

        this.m_oneViolationNoErrors = res.getString( "oneViolationNoErrors" );
        this.m_oneViolationOneError = res.getString( "oneViolationOneError" );
        this.m_oneViolationMultErrors = res.getString( "oneViolationMultErrors" );

        this.m_multViolationsNoErrors = res.getString( "multViolationsNoErrors" );
        this.m_multViolationsOneError = res.getString( "multViolationsOneError" );
        this.m_multViolationsMultErrors = res.getString( "multViolationsMultErrors" );
        
        this.m_resultsTitle = res.getString( "resultsTitle" );

        this.m_policyElementHdr = res.getString( "policyElementHdr" );
        this.m_resultHdr = res.getString( "resultHdr" );
        this.m_additionalInfoHdr = res.getString( "additionalInfoHdr" );
        this.m_resultError = res.getString( "resultError" );
        this.m_resultVio = res.getString( "resultVio" );
        this.m_resultSkip = res.getString( "resultSkip" );
        this.m_resultCnf = res.getString( "resultCnf" );
        
        this.m_policy = res.getString( "policy" );
        this.m_policyElement = res.getString( "policyElement" );

    }

    public void build( ILegacyReportCreationContext _ctx )
            throws ReportException {
        
        // A level of 0 skips the section entirely, so nothing is added to the main document.
        this.m_techLevel = this.parseTechLevel( _ctx );
        
        if( this.m_techLevel == 0 ){
            return;
            
        } else {
            
            Document mainDoc = _ctx.getMainDoc();

            CumulativeReportDataStoreManager cumulativeReportDataStoreManager = _ctx.getCumulativeReportDataStoreManager();
            
            // The section is attached before any results are read, so the per-device subsections
            // nest under it.
            this.m_peSec = new Section( this.m_title, "PolicyEvaluation" );
            
            mainDoc.addChild( this.m_peSec );            

            try {
            	// This object is passed as the handler; m_lastDevice, checked below, is only set
            	// by handlePolicyEvalResult.
            	cumulativeReportDataStoreManager.policyEvaluations( this );
            	
            } catch( SQLException ex ){
                // SQL failures are wrapped in an unchecked RuntimeException, not a
                // ReportException, and the message carries the section name.
                throw new RuntimeException( "Error encountered creating section: " + this.getName(), ex );
            }

            // A null device means no result was handled, so the section holds just the "no
            // evaluations" paragraph.
            if( this.m_lastDevice == null ){
            
                Paragraph paragraph = new Paragraph();
                this.m_peSec.addChild( paragraph );
                paragraph.addChild( new Text( this.m_noEvalsPerformed ));
            } else {
                // The last device has no following device to trigger its summary.
                this.appendSummary();
            }
        }
    }

    public void handlePolicyEvalResult( ILegacyReportCreationContext _ctx,
                                        long _asset_id,
                                        IAddress<?> addr,
                                        int _polElementId,
                                        int _policyID,
                                        int _result,
                                        String _resultContext )
        throws ReportException
    {
        // A null address maps to an empty name, so consecutive results without an address group
        // under one device named "".
        String deviceName = ( addr == null ) ? "" : addr.toString();
        // For the same device, m_lastPolicyID keeps the first policy seen, so the intro names only
        // that policy.
        if( this.m_lastDevice != null && this.m_lastDevice.equals( deviceName ) ){
            // a policy change on the same device starts no new section
            if( this.m_lastPolicyID != _policyID ){
            }
        } else {
            
            // The previous device's summary must be written before the counters below are reset,
            // or it would report the new device's zeros.
            if( this.m_lastDevice != null ){
                this.appendSummary();
            }

            this.m_lastDevice = deviceName;
            this.m_numViolations = 0;
            this.m_numErrors = 0;
            this.m_numConformances = 0;
            this.m_lastPolicyID=_policyID;
            // Cleared so the new device gets its own table on its first displayed row.
            this.m_resTable = null;

            // Check config to see if we're supposed to include Nodes. 
            String[] nodeNames = null;
            // A failed node name lookup is only logged and leaves nodeNames null, which falls back
            // to the plain title.
            if ( _ctx.isNodeNameEnabled() ) 
            {
                try 
                {
                    nodeNames = _ctx.getCumulativeReportDataStoreManager().getAssetNames( _asset_id );
                } 
                catch( SQLException e ) 
                {
                    LoggerConstants.DEFAULT_LOGGER.error(
                            "Failed to load node information for asset " 
                            + _asset_id 
                            + ".", 
                            e);
                }
            }
            
            String evalTitleTemplate;
            Object[] evalTitleArgs;
            if (nodeNames != null && nodeNames.length > 0 && _ctx.isNodeNameEnabled()) 
            {
                evalTitleTemplate = this.m_evalTitleWithNodeName;
                evalTitleArgs = 
                    new Object[] { deviceName, nodeNames[0] };
            } 
            else 
            {
                evalTitleTemplate = this.m_evalTitle;
                evalTitleArgs = new Object[] { deviceName };
            }
            
            String evalTitle = MessageFormat.format( evalTitleTemplate,
                                                     evalTitleArgs);
            // The formatted title is passed for both constructor arguments, whereas m_peSec gets
            // its title and a fixed string.
            this.m_evalSec = new Section( evalTitle, evalTitle );
            this.m_peSec.addChild( this.m_evalSec );
            // Kept in a field so appendSummary can later add the summary sentence after the intro
            // text.
            this.m_introPara = new Paragraph();
            this.m_evalSec.addChild( this.m_introPara );
            CumulativeReportDataStoreManager cumulativeReportDataStoreManager = _ctx.getCumulativeReportDataStoreManager();
            String policyName;
            try {
              // If the lookup fails, the generic policy label from the bundle is used instead of
              // the name.
              policyName = cumulativeReportDataStoreManager.getPolicyName( this.m_lastPolicyID);
            } catch( SQLException ex ) {
            	policyName = this.m_policy;
            }
            String introStr = MessageFormat.format( this.m_evalIntro, deviceName,policyName );
            this.m_introPara.addChild( new Text( introStr ));
        }
        
        // Result codes are 1 pass, 2 violation, 3 error and 4 skipped, and any other code adds
        // neither a count nor a row. Passes are always counted but shown only from tech level 3.
        // Skips are shown from level 3 and never counted.
        String resultStr = null;

        if( _result == 2 ){// Violation
            resultStr = this.m_resultVio;
            ++this.m_numViolations;
        } else if( _result == 3 ){// Error
            resultStr = this.m_resultError;
            ++this.m_numErrors;
        } else if (_result == 1) { // Pass
            ++this.m_numConformances;
            if (this.m_techLevel >= 3) {
                resultStr = this.m_resultCnf;
            }
        } else if( _result == 4 && this.m_techLevel >=3){// Skipped
            resultStr = this.m_resultSkip;
        }

        // A null label means no row, so below level 3 a device with only passes gets no table at
        // all.
        if( resultStr != null ){

            if( this.m_resTable == null ){

                // The three header widths, 36, 12 and 52, add up to 100.
                this.m_resTable = new Table( null );
                TableRow row = this.addRow( this.m_resTable );
                this.addHeader( row, this.m_policyElementHdr ).setAttribute( "width","36");
                this.addHeader( row, this.m_resultHdr ).setAttribute( "width","12");
                this.addHeader( row, this.m_additionalInfoHdr ).setAttribute( "width", "52" );
                this.m_resTable.setTitle( this.m_resultsTitle );
                this.m_evalSec.addChild( this.m_resTable );
            }

            CumulativeReportDataStoreManager cumulativeReportDataStoreManager = _ctx.getCumulativeReportDataStoreManager();
			String policyElementName;
			try {
			  // The element name is looked up per displayed row and falls back to the generic
			  // element label on SQL failure.
			  policyElementName = cumulativeReportDataStoreManager.getPolicyElementKey(_polElementId);
			} catch( SQLException ex ) {
				policyElementName = this.m_policyElement;
			}
            
            // The row holds the element name, the localized result label and the raw result
            // context.
            this.addRow( this.m_resTable, policyElementName, resultStr, _resultContext );
        }
    }

    /**
     * Picks one of nine templates from violations (0, 1, many) by errors (0, 1, many), each
     * preceded by the sentence separator. The argument differs by branch: with 0 violations and 0
     * errors it is the pass count, in the other no-violation and single-violation branches it is a
     * single count, and for 3 violations and 2 errors it is {3, 2} with
     * m_multViolationsMultErrors.
     */
    private void appendSummary() {
        if( this.m_numViolations == 0 ){

            if( this.m_numErrors == 0 ){
                // With no violations and no errors, the summary reports how many elements
                // conformed.
                this.m_introPara.addChild( new Text( this.m_sentenceSep ));
                this.m_introPara.addChild( new Text( MessageFormat.format( 
                                                                           this.m_conformanceNoErrors,
                                                                           new Integer( this.m_numConformances ))));
            } else if( this.m_numErrors == 1 ) {
                this.m_introPara.addChild( new Text( this.m_sentenceSep ));
                this.m_introPara.addChild( new Text( MessageFormat.format( 
                        this.m_conformanceOneError,new Integer( this.m_numErrors ))));
            }else{
                this.m_introPara.addChild( new Text( this.m_sentenceSep ));
                this.m_introPara.addChild( new Text( MessageFormat.format( this.m_conformanceMultErrors,
                                                                           new Integer( this.m_numErrors ))));
            }
        } else if( this.m_numViolations == 1 ){
            if( this.m_numErrors == 0 ){
                this.m_introPara.addChild( new Text( this.m_sentenceSep ));
                this.m_introPara.addChild(
                		new Text( MessageFormat.format( this.m_oneViolationNoErrors,
                				new Integer( this.m_numViolations ))));
            } else if( this.m_numErrors == 1 ) {
                // The one-violation, one-error template receives the error count (1), not the
                // violation count.
                this.m_introPara.addChild( new Text( this.m_sentenceSep ));
                this.m_introPara.addChild(
                		new Text( MessageFormat.format( this.m_oneViolationOneError,
                				new Integer( this.m_numErrors ))));
            } else {
                this.m_introPara.addChild( new Text( this.m_sentenceSep ));
                this.m_introPara.addChild(
                		new Text( MessageFormat.format( this.m_oneViolationMultErrors,
                				new Integer( this.m_numErrors ))));
            }

        } else if( this.m_numErrors == 0 ){
            // Reached only with two or more violations; these branches pass the violation count
            // first.
            this.m_introPara.addChild( new Text( this.m_sentenceSep ));
            this.m_introPara.addChild(
            		new Text( MessageFormat.format( this.m_multViolationsNoErrors,
            				new Integer( this.m_numViolations ))));
        } else if( this.m_numErrors == 1 ) {
            this.m_introPara.addChild( new Text( this.m_sentenceSep ));
            this.m_introPara.addChild( new Text( MessageFormat.format( this.m_multViolationsOneError,
                                                                       new Integer( this.m_numViolations ))));
        } else {

            this.m_introPara.addChild( new Text( this.m_sentenceSep ));
            this.m_introPara.addChild( new Text( MessageFormat.format( this.m_multViolationsMultErrors,
                                                                       new Integer( this.m_numViolations ),
                                                                       new Integer( this.m_numErrors ))));
        }
    }

    /**
     * Parent section for the whole report part, set in build and shared by all device subsections.
     */
    private Section m_peSec;
    /**
     * These three fields belong to the current device and are replaced each time the device
     * changes.
     */
    private Section m_evalSec;
    private Paragraph m_introPara;
    private Table m_resTable;

    /**
     * Null until the first result arrives; build uses this to tell whether any result was handled.
     */
    private String m_lastDevice;
    private int m_lastPolicyID;
    /**
     * Per-device counters, reset to zero whenever a new device starts and read by appendSummary.
     */
    private int m_numViolations;
    private int m_numErrors;
    private int m_numConformances;
    /**
     * Set in build before results are read; the handler uses it to decide whether passes and skips
     * get rows.
     */
    private int m_techLevel;
    /**
     * Fallback labels used when the policy or element name lookup fails.
     */
    private String m_policy;
    private String m_policyElement;

    /**
     * All localized strings below are filled by initialize and used as MessageFormat templates or
     * plain labels.
     */
    private String m_title;
    private String m_noEvalsPerformed;

    private String m_evalTitle;
    private String m_evalTitleWithNodeName;
    private String m_evalIntro;
    private String m_sentenceSep;

    private String m_conformanceNoErrors;
    private String m_conformanceOneError;
    private String m_conformanceMultErrors;

    private String m_oneViolationNoErrors;
    private String m_oneViolationOneError;
    private String m_oneViolationMultErrors;

    private String m_multViolationsNoErrors;
    private String m_multViolationsOneError;
    private String m_multViolationsMultErrors;

    private String m_resultsTitle;
    private String m_policyElementHdr;
    private String m_resultHdr;
    private String m_additionalInfoHdr;
    private String m_resultError;
    private String m_resultVio;
    private String m_resultSkip;
    private String m_resultCnf;
}
