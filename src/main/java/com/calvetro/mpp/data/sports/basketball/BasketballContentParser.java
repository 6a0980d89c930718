/*
 * Basketball variant of SportsContentParser: it reports sports code 3 and supplies a SAX handler
 * that intercepts basketball-specific metadata and stats elements and forwards every other element
 * to SportsmlHandler. The base handler's current event and team, mCurEvent and mCurTeam, decide
 * which object receives each element's attributes.
 */
package com.calvetro.mpp.data.sports.basketball;

import com.calvetro.mpp.data.ParsedContentListener;
import com.calvetro.mpp.data.sports.SportsContentParser;
import com.calvetro.mpp.server.SportsmlHandler;

import org.xml.sax.Attributes;

public class BasketballContentParser extends SportsContentParser
{
	
	@Override
	protected int getSportsCode()
	{
		return 3;
	}
	
	@Override
	protected SportsmlHandler getSportsmlHandler(ParsedContentListener listener)
	{
		return new BasketballSportsmlHandler(listener);
	}
	
	class BasketballSportsmlHandler extends SportsmlHandler
	{
		
		public BasketballSportsmlHandler(ParsedContentListener listener)
		{
			super(3, listener);
		}
		
		/**
		 * Basketball elements are consumed here and never reach super.startElement; the three
		 * stats-basketball-* elements all feed parseBasketballStats, which reads their
		 * competition-scope attribute, while team-stats-basketball always records league-scope
		 * values.
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
	    {
	    	if (localName.equals("event-metadata-basketball"))
	    	{
	    		if (mCurEvent != null)
	    			((BasketballEvent)mCurEvent).parseBasketballMetadata(atts);
	    	}
	    	else if (localName.equals("team-metadata-basketball"))
	    	{
	    		if (mCurTeam != null)
	    			mCurTeam.parseMetadata(atts);
	    	}
	    	else if (localName.equals("team-stats-basketball"))
	    	{
	    		if (mCurTeam != null)
	    			((BasketballTeam)mCurTeam).parseTeamStats(atts);
	    	}
	    	else if (localName.equals("stats-basketball-offensive"))
	    	{
	    		if (mCurTeam != null)
	    			((BasketballTeam)mCurTeam).parseBasketballStats(atts);
	    	}
	    	else if (localName.equals("stats-basketball-defensive"))
	    	{
	    		if (mCurTeam instanceof BasketballTeam)
	    			((BasketballTeam)mCurTeam).parseBasketballStats(atts);
	    	}
	    	else if (localName.equals("stats-basketball-rebounding"))
	    	{
	    		if (mCurTeam != null)
	    			((BasketballTeam)mCurTeam).parseBasketballStats(atts);
	    	}
	    	else
	    		super.startElement(namespaceURI, localName, qName, atts);
	    }
	}
}
