/*
 * One round of a tournament stage. Its name and key are read either by the attribute constructor
 * or by parseMetadata, and its participants are kept in insertion order for lookup by position or
 * ID.
 */
package com.calvetro.mpp.data.sports;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class TournamentRound
	extends SportsObject
{
	private static final String round_name = "round-name";
	private static final String round_key  = "round-key";

	private ArrayList<Participant> participants;
	
	public TournamentRound()
	{
		super();
		participants = new ArrayList<Participant>();
	}
	/**
	 * Reads round-name and round-key straight from the round element's own attributes; a later
	 * parseMetadata call overwrites them.
	 */
	public TournamentRound(Attributes atts)
	{
		super(atts);
		participants = new ArrayList<Participant>();
		setProperty(round_name,atts.getValue(round_name));
		setProperty(round_key,atts.getValue(round_key));
	}
	
	//<METADATA round-name="Final" round-key="TNTRND-16">
	public void parseMetadata(Attributes atts)
	{
		setProperty(round_name,atts.getValue(round_name));
		setProperty(round_key,atts.getValue(round_key));
	}

	public void addParticipant(Participant participant)
	{
		if (participants == null)
			participants = new ArrayList<Participant>();
		participants.add(participant);		
	}
	
	public int getParticipantCount() { return (participants != null ? participants.size() : 0); }
	/**
	 * An out-of-range position throws IndexOutOfBoundsException from ArrayList.get rather than
	 * returning null.
	 */
	public Participant getParticipantByPosition(int position)
	{
		return ((participants != null) ? participants.get(position) : null);
	}
	/**
	 * Linear scan by ID that returns the first match, or null.
	 */
	public Participant getParticipantById(String id)
	{
		if (participants != null)
		{
			int count = participants.size();
			Participant p;
			for (int i = 0; i < count; i++)
			{
				p = participants.get(i);
				if (p.getID().equals(id))
					return p;
			}
		}
		return null;
	}
	
}
