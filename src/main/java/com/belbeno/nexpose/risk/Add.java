package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents an aggregated risk criterion that sums the risk of its criteria.
 */
@XmlRootElement(name = "add")
public class Add extends RiskOperator {

  public Add() {
    super();
  }

  public Add(RiskCriterion... aggregates) {
    super(aggregates);
  }

  @Override
  public float calculateRisk(RiskUpdateContext updateContext) {
    // Children are summed in riskCriteria order. With no children the risk is 0.
    float sum = 0.0f;
    for (RiskCriterion risk : riskCriteria()) {
      sum += risk.calculateRisk(updateContext);
    }
    return sum;
  }

}
