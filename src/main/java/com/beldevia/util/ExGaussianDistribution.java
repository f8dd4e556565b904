package com.beldevia.util;

public class ExGaussianDistribution {
    // exGauss pdf = probability density function for shifted ex-Gaussian
    public static double pdf(double x, double [] parameters) {
        // Returns height of probability density function for shifted ex-Gaussian
        // distribution with parameters pertaining to the underlying normal
        // and exponential distributions.

        double mu = parameters[0];
        double sigma = parameters[1];
        double tau = parameters[2];

        double normcdf_temp = Phi((x-mu)/sigma - sigma/tau, 0d, 1d);
        return 1d/tau * Math.exp((mu-x)/tau  +  Math.pow(sigma, 2d)/(2d*Math.pow(tau, 2d))) * normcdf_temp;
    }

    public static double cdf(double x, double [] parameters) {
        // cumulative distribution function for shifted ex-Gaussian
        double mu = parameters[0];
        double sigma = parameters[1];
        double tau = parameters[2];

        // Returns probability of RT < x for exGaussian distribution with
        // underlying normal distribution parameters mu and sigma and tau.
        return Phi(x, mu, sigma) - tau * ExGaussianDistribution.pdf(x, parameters);
    }

    private static double Phi(double z){
        // Returns the probability that a normally distributed random variable is
	    // less than z.
        return 0.5*Erfc.erfc(-z/Math.sqrt(2.0));
    }

    private static double Phi(double z, double mu, double sigma){
        // Returns the probability that a normally distributed random variable is
	    // less than z.
        return Phi((z-mu)/sigma);
    }
}
