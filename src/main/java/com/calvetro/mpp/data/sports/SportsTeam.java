/*
 * Concrete Team with no player factory: createPlayer returns null and the participant type is 0.
 */
package com.calvetro.mpp.data.sports;

import org.xml.sax.Attributes;

//<TEAM alignment="away" display-name="shortname">

public class SportsTeam
	extends Team
{
	public SportsTeam() 
	{
		super();
	}
	
	public SportsTeam(Attributes atts)
	{
		super(atts);
	}

	@Override
	protected Player createPlayer()
	{
		return null;
	}

	@Override
	public int getParticipantType()
	{
		return 0;
	}
}
