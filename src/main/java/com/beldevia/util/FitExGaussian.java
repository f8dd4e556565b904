package com.beldevia.util;

import java.util.Arrays;

import pal.math.ConjugateGradientSearch;
import pal.math.MultivariateFunction;

public class FitExGaussian {

    public static double[] DoExGaussianFit (double[] samples) 
    // 
    // Fits samples with Ex-Gaussian distribution, using the 
    // quantile maximum likelihood method.
    //
    {         
        double[] p; // p-coordinates of quantiles, evenly spaced from 0 to 1
        double[] nSamplesQuantile; // number of samples per bin
        double[] q; // q-coordinates of quantiles, interpolated 
	double[] fitParametersInitialGuess; // initial guesses of parameter values.
	double[] fitParameters;

	int quantileCounter;
	int mergedQuantileCounter;
	int pCounter;
	int iLowOrderStatistic;
	int iHighOrderStatistic;
	int nQuantiles; // number of quantiles, excluding inter-quantile p-coordinates
	double iOrderStatistic;

	int targetSamplesPerQuantile = 4; // should be least 4, should probably be an even number

	nQuantiles = 1 + (int)Math.floor(samples.length/targetSamplesPerQuantile);
		
	// We take an initial guess at the parameter values of the ex-Gaussian
	// Because our Ex-Gaussian has 3 parameters, this is a 3-array.
	fitParametersInitialGuess = momEstimates(samples);


	//
	// if there aren't enough datapoints, just return the mom estimates as our
	// fit
	//
	if (nQuantiles<2) { 
	    return fitParametersInitialGuess;
	}
		
	p = new double[nQuantiles]; // probabilities of the bin edges
	nSamplesQuantile = new double[nQuantiles-1]; // how many samples per each q bin
	q = new double[nQuantiles]; // q-coordinates of quantiles, in milliseconds
		
	/* the following values partition the response curve space into bins */
	for (int i=0; i<nQuantiles; i++) {
	    p[i] = (double)i/(double)(nQuantiles-1);
	}
		
	// want to have 4 samples per p bin, should also be even
	quantileCounter =1;
	mergedQuantileCounter = 0;
	double nSamplesPerQuantile = samples.length * (p[1]-p[0]);
	nSamplesQuantile[0] = nSamplesPerQuantile;
	q[0] = -50;

	/* sort samples into order, min first, max last */
	Arrays.sort(samples);

	for (pCounter=1 ; pCounter < p.length-1; pCounter++) {
	    /* The previous array sorted samples so first is min. We want the
	       worst value (longest latency) item in the bin. The array is zero
	       indexed so we have to refer to the previous value. So we need to find
	       the smallest integer greater than what we want. */
	    iOrderStatistic = p[pCounter]*samples.length + .5 - 1;
	    iLowOrderStatistic = (int)Math.floor(p[pCounter]*samples.length + .5) - 1;
	    iHighOrderStatistic = (int)Math.ceil(p[pCounter]*samples.length + .5) - 1;
	    // now interpolate between these two.
	    q[quantileCounter] = samples[iLowOrderStatistic] 
		+ (samples[iHighOrderStatistic] -  samples[iLowOrderStatistic])*
		(iOrderStatistic - iLowOrderStatistic);
	    
	    // sometimes there is no difference between adjacent percentiles: ex all zeros
	    // we want to skip these percentiles, but keep track of how many, so we can
	    // put the remaining samples into this bin. Don't increment quantileCounter yet.
	    if (q[quantileCounter] != q[quantileCounter-1]) {
		nSamplesQuantile[quantileCounter-1] = samples.length*(p[pCounter]-p[pCounter-mergedQuantileCounter-1]);
		quantileCounter++;
		mergedQuantileCounter = 0;
	    } else {
		mergedQuantileCounter++;
	    }
	}

	// fill the last slot.
	nSamplesQuantile[quantileCounter-1] = samples.length*(p[p.length-1]-p[p.length-1-mergedQuantileCounter-1]);


	//
	// Copy the distinct quantiles and their sample counts into arrays
	// sized for the fit.
	//
	double[] quantiles = new double[quantileCounter+1]; // add one extra quantile in the end for infinity
	double[] nSamples  = new double[quantileCounter]; // same as above.
	for (int i=0; i<quantileCounter; i++) {
	    quantiles[i] = q[i];	    
	    nSamples[i] = nSamplesQuantile[i];
	}
	quantiles[quantileCounter] = samples[samples.length-1] < 2000 ? 2000 : 2 * samples[samples.length-1];
	
	//
	// Now, do the negative log-likelihood minimization.
	//
	ConjugateGradientSearch FmFitting;
	MultivariateFunction nLLFunction = new ExGaussianQuantileLikelihood(quantiles, nSamples);
	//
	// Here, we use conjugate gradient search to minimize the function.
	//

        FmFitting = new ConjugateGradientSearch();  
        FmFitting.defaultStep = 5.0;


	//
	// Allow a slightly more convenient interface to the parameters
	//
	fitParameters = new double[3];
	fitParameters[0] = fitParametersInitialGuess[0];
	fitParameters[1] = fitParametersInitialGuess[1];
	fitParameters[2] = fitParametersInitialGuess[2];

	//
	// get the result from the optimizer
	//
	FmFitting.optimize(nLLFunction, fitParameters, Math.pow(10.0,-5), Math.pow(10.0,-5));

	//
	// If the chosen parameter values are NaN, then just use the moment
	// estimates.
	//
	if ( (Double.isNaN(fitParameters[0])) ||
	     (Double.isNaN(fitParameters[1])) ||
	     (Double.isNaN(fitParameters[2])) ){
	    fitParameters[0] = fitParametersInitialGuess[0];
	    fitParameters[1] = fitParametersInitialGuess[1];
	    fitParameters[2] = fitParametersInitialGuess[2];
	}
			
	return fitParameters;
    }


    public static double[] momEstimates(double[] samples) 
    // 
    // Returns the moment estimates of fit parameters for an ex-Gaussian 
    // distribution.
    //
    {
	int m;
	int i;

	//
	// @parameters = (mu, sigma, tau) and here are the initial guesses
	//
	double parameters[] = new double[3];
		
	if (samples.length <= 0) {
	    return parameters;
	}
	    
	// 1=mean, 2=variance, 3=third central moment
	double[] moment = new double[3];
		
	// 1st moment
	moment[0] = 0;
	for (i=0;i<samples.length;i++) {
	    moment[0] += samples[i];
	}
	moment[0] = moment[0] / (double)samples.length;
		
	// more moments
	for (m=1; m < 3; m++) {	   
	    moment[m] = 0;
	    for (i=0;i<samples.length;i++) {
		moment[m] += Math.pow((samples[i]-moment[0]), m+1);
	    }
	    moment[m] = moment[m] / (double)samples.length;
	}
		
	parameters[2] = Math.pow(moment[2]/2, 1d/3d); // tau
	// if the third central moment is below 27, use the default tau of 3.
	if(moment[2] < 27) parameters[2] = 3;

	parameters[0] = moment[0] - parameters[2]; // mu
		
	if (moment[1] - Math.pow(parameters[2],2.0) > 100)
	    parameters[1] = Math.sqrt(moment[1] - Math.pow(parameters[2],2.0)); // sigma
	else
	    parameters[1] = 10.0;
	
	return parameters;
    }
   


}
