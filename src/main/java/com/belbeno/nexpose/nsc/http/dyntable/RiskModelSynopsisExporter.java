/*
 * Writes the known risk models as a six-column DynTable XML document. Global custom models come
 * first, then built-in models, each group sorted with the risk model comparator. Only the row
 * whose ID matches the active model is filled with the latest recalculation start date and
 * duration. Models that fail to load are logged and left out rather than stopping the export.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.risk.RiskModel;
import com.belbeno.nexpose.risk.RiskModelComparator;
import com.belbeno.nexpose.risk.RiskRecalculationHistory;
import com.belbeno.nexpose.risk.RiskService;
import com.belbeno.nexpose.risk.service.RiskServiceException;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

public class RiskModelSynopsisExporter
{
  /**
   * Supplies the active model, the model IDs, the models themselves and the recalculation history.
   */
  private RiskService m_riskService;
  private Locale m_locale;
  /**
   * Shared by all instances; its time zone is set to GMT before each export formats a date.
   */
  private static DateFormatISO8601 ms_formatter = new DateFormatISO8601();
  /**
   * The locale is used only to pick the localized Built-in or Custom label.
   */
  public RiskModelSynopsisExporter(RiskService riskService, Locale locale){
    m_riskService = riskService;
    m_locale = locale;
  }

  public void export(BufferedFormattedWriter out,
                     String id) throws IOException, RiskServiceException
  {
    // Read before any output so each row can be compared to the active model's ID.
    String activeModelId= m_riskService.getActiveRiskModel().getID();
    // May be null, in which case the date and duration cells are empty for every row.
    RiskRecalculationHistory latestHistory = m_riskService.getLatestRiskRecaluculationHistory();
    out.write("<DynTable><MetaData cols=\"6\" id=\"");
    out.writeEscaped(id);
    out.write("\">");

    out.write("<Column name=\"Risk Model ID\" type=\"istring\" hidden=\"true\"/>");
    out.write("<Column name=\"Name\" type=\"istring\"/>");
    out.write("<Column name=\"Description\" type=\"istring\"/>");
    out.write("<Column name=\"Source\" type=\"istring\" />");
    out.write("<Column name=\"AppliedDate\" type=\"istring\" />");
    out.write("<Column name=\"RecalculationDuration\" type=\"istring\" />");


    out.write("</MetaData><Data>");

    List<RiskModel> riskModels = new ArrayList<RiskModel>();
    List<String> globalIds = m_riskService.getGlobalRiskModelIds();
    for(String id1 : globalIds)
    {
      RiskModel riskModel = null;
      // A model that throws while loading is logged with its ID and skipped, so one bad file
      // leaves its row out but the export continues.
      try {
        riskModel = m_riskService.getRiskModel(id1);
        riskModels.add(riskModel);
      } catch (Exception ex){
        LoggerConstants.DEFAULT_LOGGER.error("Error in loading the custom global risk strategy file with name {}.", ex, id1);
      }
    }
    Collections.sort(riskModels, new RiskModelComparator());

    List<RiskModel> builtInRiskModels = new ArrayList<RiskModel>();
    List<String> builtInIds = m_riskService.getBuiltInRiskModelIds();
    for (String id1 : builtInIds) {
      RiskModel riskModel = null;
      try {
        riskModel = m_riskService.getRiskModel(id1);
        builtInRiskModels.add(riskModel);
      } catch (Exception ex) {
        LoggerConstants.DEFAULT_LOGGER.error("Error in loading the builtin risk strategy file with name {}.", id1, ex);
      }
    }
    Collections.sort(builtInRiskModels, new RiskModelComparator());
    // Appending after sorting keeps the two groups apart: all custom models, then all built-ins,
    // rather than one merged sort.
    riskModels.addAll(builtInRiskModels);

    ms_formatter.setTimeZone(TimeUtils.GMT);
    MessageSource messageSource = NexsharedAvoidUsingMeBeanProvider.getMessageSource();

    for (RiskModel riskModel: riskModels) {
      String builtInOrCustom;
      String riskModelId = riskModel.getID();

      // The message source falls back to "Built-in" or "Custom" when the key has no translation
      // for the locale.
      if(m_riskService.isBuiltin(riskModelId))
        builtInOrCustom = messageSource.getMessage("globalSettings.riskStrategies.builtin", null, "Built-in", m_locale);
      else
        builtInOrCustom = messageSource.getMessage("globalSettings.riskStrategies.custom", null, "Custom", m_locale);

      out.write("\n<tr><td>");
      out.writeEscaped(riskModelId);
      out.write("</td><td>");
      out.writeEscaped(riskModel.getName());

      out.write("</td><td>");
      out.writeEscaped(riskModel.getDescription());
      out.write("</td><td>");
      out.write(builtInOrCustom);
      out.write("</td><td>");
      // The start date is shown only for the active model and only when history and its start date
      // exist; every other row gets an empty cell.
      if(latestHistory != null && riskModelId.equals(activeModelId) && latestHistory.getStartDate() != null)
        out.write(ms_formatter.format(latestHistory.getStartDate()));
      else
        out.write("");
      out.write("</td><td>");
      // Same rule as the date cell: only the active model shows the duration of the latest
      // recalculation.
      if(latestHistory != null && riskModelId.equals(activeModelId) && latestHistory.getRecalculationDuration() != null)
        out.write(latestHistory.getRecalculationDuration());
      else
        out.write("");
      out.write("</td></tr>");
    }

    out.write("</Data></DynTable>");
    out.flush();
  }
}
