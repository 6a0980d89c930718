/*
 * Models a hockey player or coach. The position is read from the "position-regular" property,
 * matched from its text form to one of ten integer codes and cached, and getPositionDesc turns a
 * code back into a localized string. A private stat parser walks an element's attributes and
 * passes each non-empty one whose name is in the shared name table to setStat.
 */
package com.calvetro.mpp.data.sports.hockey;

import android.content.Context;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.ironman.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class HockeyPlayer extends Player
{
	/**
	 * Position codes run from 1 to 10. 0 means an unknown or not-yet-resolved position, so no
	 * constant may use it.
	 */
	public static final int POSITION_defenseman = 1;
	public static final int POSITION_left_defenseman = 2;
	public static final int POSITION_right_defenseman = 3;
	public static final int POSITION_forward = 4;
	public static final int POSITION_center = 5;
	public static final int POSITION_left_forward = 6;
	public static final int POSITION_right_forward = 7;
	public static final int POSITION_goalie = 8;
	public static final int POSITION_coach = 9;
	public static final int POSITION_assistant_coach =10;

	public static final int STAT_goals = 1;
	public static final int STAT_saves = 2;

	private static final String defenseman = "defenseman";
	private static final String left_defenseman = "left-defenseman";
	private static final String right_defenseman = "right-defenseman";
	private static final String forward = "forward";
	private static final String center = "center";
	private static final String left_forward = "left-forward";
	private static final String right_forward = "right-forward";
	private static final String goalie = "goalie";
	private static final String coach = "coach";
	private static final String assistant_coach = "assistant-coach";

	public HockeyPlayer()
	{
		super();
	}
	
	public HockeyPlayer( Attributes atts )
	{
		super( atts );
	}

	/**
	 * Cache for getPlayerPosition, where 0 means not resolved yet.
	 */
	protected int mPlayerPosition = 0;

	@Override
	public int getParticipantType()
	{
		return 10;
	}

	@Override
	public int getPlayerPosition()
	{
		// Only a cached 0 triggers a lookup. A player whose position is missing or unrecognized
		// therefore repeats the property read and string match on every call, while a known
		// position is read once.
		if ( mPlayerPosition == 0 )
		{
			String value = null;

			// regular position
			value = this.getPropertyValue( "position-regular" );
			mPlayerPosition = getPlayerPosition( value );
		}
		return mPlayerPosition;
	}
	
	@Override
	public String getPositionDesc(Context context, int position) {
		// Here 0 also means "no resource", so an unknown code skips the resource lookup and
		// returns an empty string. For example, position 8 loads R.string.goalie, while 0 or 11
		// returns "".
		int stringRes = 0;
		switch (position) {
		case POSITION_defenseman:
			stringRes = R.string.defenseman;
			break;
		case POSITION_left_defenseman:
			stringRes = R.string.left_defenseman;
			break;
		case POSITION_right_defenseman:
			stringRes = R.string.right_defenseman;
			break;
		case POSITION_forward:
			stringRes = R.string.forward;
			break;
		case POSITION_center:
			stringRes = R.string.center;
			break;
		case POSITION_left_forward:
			stringRes = R.string.left_forward;
			break;
		case POSITION_right_forward:
			stringRes = R.string.right_forward;
			break;
		case POSITION_goalie:
			stringRes = R.string.goalie;
			break;
		case POSITION_coach:
			stringRes = R.string.coach;
			break;
		case POSITION_assistant_coach:
			stringRes = R.string.assistant_coach;
			break;
		default:
			break;
		}
		if (stringRes != 0) {
			return context.getResources().getString(stringRes);
		}
		else {
			return "";
		}
	}
	
	private static int getPlayerPosition( String position )
	{
		// Null and empty input both map to 0. Matching is exact and case-sensitive, so "Goalie" or
		// "left_forward" also gives 0.
		if ( position == null )
			return 0;
		if ( position.equals( "" ) )
			return 0;
		if ( position.equals( defenseman ) ) {
			return POSITION_defenseman;
		}
		if ( position.equals( left_defenseman ) ) {
			return POSITION_left_defenseman;
		}
		if ( position.equals( right_defenseman ) ) {
			return POSITION_right_defenseman;
		}
		if ( position.equals( forward ) ) {
			return POSITION_forward;
		}
		if ( position.equals( center ) ) {
			return POSITION_center;
		}
		if ( position.equals( left_forward ) ) {
			return POSITION_left_forward;
		}
		if ( position.equals( right_forward) ) {
			return POSITION_right_forward;
		}
		if ( position.equals( goalie ) ) {
			return POSITION_goalie;
		}
		if ( position.equals( coach ) ) {
			return POSITION_coach;
		}
		if ( position.equals( assistant_coach ) ) {
			return POSITION_assistant_coach;
		}

		return 0;
	}

	private static int statFromName( String name )
	{

		if ( name == null )
			return 0;

		// The table is created empty here if it does not exist yet. Any name it lacks maps to 0,
		// which setStats treats as "not a stat".
		if ( mStatsLUT == null )
		{
			mStatsLUT = new HashMap<>();
		}

		return ( mStatsLUT.containsKey( name ) ) ? mStatsLUT.get( name ) : 0;
	}

	private void setStats( Attributes atts )
	{
		if ( mStatsMap == null )
		{
			mStatsMap = new HashMap<>();
			mStatsList = new ArrayList<>();
		}

		String value = null;
		String key = null;
		int stat_i = 0;
		// Walks the attributes by index and skips null or empty values before the name lookup.
		// Only names with a nonzero stat code reach setStat.
		int n = atts.getLength();
		for ( int i = 0; i < n; ++i )
		{
			value = atts.getValue( i );
			if ( value != null )
			{
				if ( value.length() > 0 )
				{
					key = atts.getLocalName( i );
					stat_i = statFromName( key );
					if ( stat_i != 0 )
					{
						setStat(stat_i, value);
					}
				}
			}
		}
	}

}
