/*
 * Supplies the ice hockey form of the sports parser: it reports sports code 6 and returns a SAX
 * handler that sends hockey-only metadata and stats elements to the event or team the base handler
 * is currently building. Every other element goes to the base startElement, which is where
 * mCurEvent and mCurTeam are set.
 */
package com.calvetro.mpp.data.sports.hockey;

import com.calvetro.mpp.data.ParsedContentListener;
import com.calvetro.mpp.data.sports.SportsContentParser;
import com.calvetro.mpp.server.SportsmlHandler;

import org.xml.sax.Attributes;

public class HockeyContentParser extends SportsContentParser
{
	@Override
	protected int getSportsCode()
	{
		return 6;
	}

	@Override
	protected SportsmlHandler getSportsmlHandler( ParsedContentListener listener )
	{
		return new HockeySportsmlHandler( listener );
	}

	class HockeySportsmlHandler extends SportsmlHandler
	{
		public HockeySportsmlHandler(ParsedContentListener listener)
		{
			// Uses the same code 6 that getSportsCode returns.
			super(6, listener);
		}

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts)
		{
			// Matches on the local name. Each branch does nothing when no event or team is open.
			// The casts throw ClassCastException if the base handler built a non-hockey object.
			// All four stats elements end up in the same parseHockeyStats call.
			if ( name.equals( "event-metadata-ice-hockey" ) )
			{
				if ( mCurEvent != null )
					( (HockeyEvent)mCurEvent ).parseHockeyMetadata( atts );
			} else if ( name.equals( "team-metadata-ice-hockey" ) )
			{
				if ( mCurTeam != null )
					mCurTeam.parseMetadata( atts );
			} else if ( name.equals( "team-stats-ice-hockey" ) )
			{
				if ( mCurTeam != null )
					( (HockeyTeam)mCurTeam ).parseTeamStats( atts );
			} else if ( name.equals( "stats-ice-hockey-offensive" ) )
			{
				if ( mCurTeam != null )
					( (HockeyTeam)mCurTeam ).parseHockeyStats( atts );
			} else if ( name.equals( "stats-ice-hockey-defensive" ) )
			{
				if ( mCurTeam != null )
					( (HockeyTeam)mCurTeam ).parseHockeyStats( atts );
			} else if ( name.equals( "stats-ice-hockey-faceoffs" ) )
			{
				if ( mCurTeam != null )
					( (HockeyTeam)mCurTeam ).parseHockeyStats( atts );
			} else if ( name.equals( "stats-ice-hockey-time-on-ice" ) )
			{
				if ( mCurTeam != null )
					( (HockeyTeam)mCurTeam ).parseHockeyStats( atts );
			} else
				super.startElement( uri, name, qName, atts );
		}

	}
}
