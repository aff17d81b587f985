package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The gamma function of the child risk value.
 */
@XmlRootElement(name="gamma")
public class Gamma extends RiskOperator
{
    public Gamma()
    {
    }

    public Gamma(RiskCriterion... riskCriteria)
    {
        super(riskCriteria);
    }

    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        return (float) gamma(getRiskCriterion(0).calculateRisk(riskUpdateContext));
    }

    /** Coefficients of the Lanczos approximation (g = 7, n = 9). */
    private static final double[] LANCZOS = { 0.99999999999980993, 676.5203681218851, -1259.1392167224028,
        771.32342877765313, -176.61503916999185, 12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6,
        1.5056327351493116e-7 };

    /**
     * @return the gamma function of x, by the Lanczos approximation; for x below 0.5 by the
     *         reflection formula.
     */
    static double gamma(double x)
    {
        if (x < 0.5)
            return Math.PI / (Math.sin(Math.PI * x) * gamma(1 - x));
        double z = x - 1;
        double sum = LANCZOS[0];
        for (int i = 1; i < LANCZOS.length; i++)
            sum += LANCZOS[i] / (z + i);
        double t = z + 7.5;
        return Math.sqrt(2 * Math.PI) * Math.pow(t, z + 0.5) * Math.exp(-t) * sum;
    }
}
