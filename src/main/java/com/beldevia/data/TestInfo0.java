package com.beldevia.data;

import java.util.List;

/**
 * Keeps its own reference to the response list, also passes it to the superclass, and returns its
 * own copy.
 */
public class TestInfo0 extends TestInfo {
	private List<Response> responses; 
	
	public @Override @Bound void setResponses(List<Response> responses) {
		this.responses = responses;
		super.setResponses(responses);
	}

	@Override
	public List<Response> getResponses() {
		return responses;
	}
}
