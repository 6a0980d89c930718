package com.calvetro.mpp.data.sports;

//<VENUE name="Forsyth Co, Ga">

public class SportsVenue
	extends SportsObject
{
}
