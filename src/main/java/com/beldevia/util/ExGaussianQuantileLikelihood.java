package com.beldevia.util;

import pal.math.MultivariateFunction;

class ExGaussianQuantileLikelihood implements MultivariateFunction {

    //
    // The PAL Java optimization routines have a very restrictive interface.  In order
    // to pass extra parameters, we have to set some member variables.
    //
    // Here, we pass the quantiles and estimates of number of datapoints per quantile.
    //
    private double[] quantiles;
    private double[] nMeasurementsQuantile;

    ExGaussianQuantileLikelihood(double[] q, double[] n)
    {
	//
	// TODO: I'd rather not have to copy the arrays here. But how do I best
	// allow different size array inputs? And how do I make sure that the arrays
	// passed in won't be changed beneath me?
	//
	this.quantiles = new double[q.length];
	for (int i=0; i<q.length; i++) {
	    this.quantiles[i] = q[i];
	}

	this.nMeasurementsQuantile = new double[n.length];
	for (int i=0; i<n.length; i++) {
	    this.nMeasurementsQuantile[i] = n[i];
	}
    }

    public double evaluate(double[] parameters)
    //
    // Evaluates the (negative) log-likelihood of the shifted ex-Gaussian distribution, given
    // the parameters mu, sigma, and tau specified in 'parameters'.
    //
    {
	double logLikelihood = 0;
	int nQuantiles = this.quantiles.length;
	for (int i=0; i<nQuantiles-1; i++) {
	    logLikelihood += nMeasurementsQuantile[i] * 
		Math.log(ExGaussianDistribution.cdf(quantiles[i+1], parameters) - 
			 ExGaussianDistribution.cdf(quantiles[i], parameters));
	}

	logLikelihood = -logLikelihood; // the optimizer minimizes, so return the negative log-likelihood

	return logLikelihood;
    }

    //
    // The following three functions are useful boundaries in parameter space.
    //
    // mu: mean of the gaussian random variable in the sequential hypothesis model
    // sig: standard deviation of the gaussian random variable in the sequential
    //      hypothesis model
    // tau: time constant of the exponential random variable
    //
    public double getLowerBound(int n)
    {
	// TODO: Move these magic numbers to another file
	
	double lowerBound = 0;
	
	switch (n) {
	case 0: // the mu parameter
	    lowerBound = 10;
	    break;
	case 1: // the sigma parameter
	    lowerBound = 10;
	    break;
	case 2: // the tau parameter
	    lowerBound = 3;
	    break;
	default:
	    assert false;
	}
	
	return lowerBound;
    }

    public double getUpperBound(int n)
    {
	// TODO: Move these magic numbers to another file
	
	double upperBound = 0;
	
	switch (n) {
	case 0: // the mu parameter
	    upperBound = 2000;
	    break;
	case 1: // the sigma parameter
	    upperBound = 500;
	    break;
	case 2: // the tau parameter
	    upperBound = 1000;
	    break;
	default:
	    assert false;
	}
	
	return upperBound;
    }
    
    public int getNumArguments()
    {
	return 3; // three arguments = three parameters in ExGaussian distribution
    }

    public pal.math.OrthogonalHints getOrthogonalHints()
    {
	return null; // no hints: the search treats the three parameters as independent
    }

    public void setQuantiles(double[] newQuantiles, double[] nSamplesPerQuantile)
    {
	this.quantiles = new double[newQuantiles.length];
	this.nMeasurementsQuantile = new double[nSamplesPerQuantile.length];
	assert newQuantiles.length == nSamplesPerQuantile.length;
	for (int i=0; i<newQuantiles.length; i++) {
	    this.quantiles[i] = newQuantiles[i];
	    this.nMeasurementsQuantile[i] = nSamplesPerQuantile[i];
	}
    }

}
