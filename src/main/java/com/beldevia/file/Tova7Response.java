/*
 * Holds one decoded response record in public fields and converts it to a Response. type takes one
 * of the kRsp codes, which responseString names for display.
 */
package com.beldevia.file;

import com.beldevia.data.Response;

import java.util.ArrayList;
import java.util.List;

public class Tova7Response
{
	public char target;
	public int type;
	public int time;
	public boolean multiple;
	public boolean interrupt;

	public static final int kRspNone = 0;
	public static final int kRspCorrectResponse = 1;
	public static final int kRspCorrectNonresponse = 2;
	public static final int kRspOmission = 3;
	public static final int kRspCommission = 4;
	public static final int kRspAnticipatory = 5;
	public static final int kRspPostCommission = 6;
	public static final int kRspButtonError = 9;

	/**
	 * Any code without a constant, such as 7 or 8, falls through to the "Bad response" text.
	 */
	public static String responseString(int type)
	{
		switch(type)
		{
			case kRspNone: return "None";
			case kRspCorrectResponse: return "Correct Response";
			case kRspCorrectNonresponse: return "Correct Nonresponse";
			case kRspOmission: return "Omission";
			case kRspCommission: return "Commission";
			case kRspAnticipatory: return "Anticipatory";
			case kRspPostCommission: return "Post-commission";
			case kRspButtonError: return "Button Error";
		}
		return "Bad response (" + type + ")";
	}

	/**
	 * None is rejected. Correct nonresponse, omission and button error get no times, and every
	 * other type gets time * 1000. A multiple response adds that same time twice, which is how
	 * Analysis sees getTimes().size() > 1. The second constructor argument is true only for a
	 * button error.
	 */
	public Response toResponse()
	{
		if(type == kRspNone)
			throw new IllegalStateException("can't construct a Response of type None");

		List<Integer> times = new ArrayList<>(2);
		switch(type)
		{
			case kRspCorrectNonresponse:
			case kRspOmission:
			case kRspButtonError:
				break;
			default:
				times.add(time * 1000);
				if(multiple)
					times.add(time * 1000);
				break;
		}

		return new Response(interrupt, type == kRspButtonError, times);
	}
};
