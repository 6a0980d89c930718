/*
 * Models a football team built from SAX attribute sets: it collects team statistics, win/loss
 * outcome totals and playoff-clinch metadata, then formats them for display. parseTeamStats and
 * parseFootballStats first set mCompetitionScope, then hand the attributes to setStats, which maps
 * each known attribute name to a numeric stat code and stores its value on the team's or the
 * opponent's side of one shared SportsTeamStat. Stats are kept both in a map keyed by code and in
 * a list in first-seen order, and getTeamStat reads that list by index, folding made/attempt pairs
 * into "made/attempts" strings. getRecord and getPlayoffStatus turn the parsed outcome totals and
 * clinch property into short display strings.
 */
package com.calvetro.mpp.data.sports.football;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsOutcomeTotal;
import com.calvetro.mpp.data.sports.SportsTeamStat;
import com.calvetro.mpp.data.sports.Team;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class FootballTeam extends Team {

    public final static String AFC = "AFC";
    public final static String NFC = "NFC";

    // Stats
    public final static int STAT_time_of_possession = 30;
    /**
     * Numeric stat codes used as keys in the stats map and the description table. statFromName
     * returns 0 for an unknown name and setStats skips 0, so every code here must stay nonzero and
     * distinct.
     */
    public final static int STAT_turnover_ratio = 31;
    public final static int STAT_offensive_plays_yards = 9;
    public final static int STAT_offensive_plays_number = 10;
    public final static int STAT_offensive_plays_average_yards_per_game = 11;
    public final static int STAT_first_downs_total = 1;
    public final static int STAT_first_downs_run = 2;
    public final static int STAT_first_downs_pass = 3;
    public final static int STAT_first_downs_penalty = 4;
    public final static int STAT_conversions_third_down = 5;
    public final static int STAT_conversions_third_down_attempts = 6;
    public final static int STAT_conversions_fourth_down =  7;
    public final static int STAT_conversions_fourth_down_attempts =  8;
    public final static int STAT_rushes_yards = 12;
    public final static int STAT_sacks_total = 21;
    public final static int STAT_rushing_average_yards_per = 14;
    public final static int STAT_passes_yards_gross = 15;
    public final static int STAT_passes_completions = 16;
    public final static int STAT_passes_attempts = 17;
    public final static int STAT_passes_interceptions = 20;
    public final static int STAT_passes_average_yards_per = 18;
    public final static int STAT_passes_yards_per_attempt = 19;
    public final static int STAT_field_goals_made = 22;
    public final static int STAT_field_goal_attempts = 23;
    public final static int STAT_touchdowns_total = 24;
    public final static int STAT_touchdowns_rushing = 25;
    public final static int STAT_touchdowns_passing = 26;
    public final static int STAT_touchdowns_receptions = 27;
    public final static int STAT_touchdowns_defensive = 28;
    public final static int STAT_rushes_attempts = 13;
    public final static int STAT_possession_duration = 29;
    public final static int STAT_fumblescommitted = 32;
    public final static int STAT_fumbleslost = 33;
    public final static int STAT_totalpenalties = 34;
    public final static int STAT_penaltyyards = 35;
    public final static int STAT_punts = 36;
    public final static int STAT_grosspuntyards = 37;
    public final static int STAT_returnyards = 38;

    /**
     * Attribute local names that statFromName recognises as stats; any other attribute in the same
     * set is ignored by setStats.
     */
    private final static String time_of_possession = "time-of-possession";
    private final static String turnover_ratio = "turnover-ratio";
    private final static String offensive_plays_yards = "offensive-plays-yards";
    private final static String offensive_plays_number = "offensive-plays-number";
    private final static String offensive_plays_average_yards_per_game = "offensive-plays-average-yards-per-game";
    private final static String first_downs_total = "first-downs-total";
    private final static String first_downs_run = "first-downs-run";
    private final static String first_downs_pass = "first-downs-pass";
    private final static String first_downs_penalty = "first-downs-penalty";
    private final static String conversions_third_down = "conversions-third-down";
    private final static String conversions_third_down_attempts = "conversions-third-down-attempts";
    private final static String conversions_fourth_down = "conversions-fourth-down";
    private final static String conversions_fourth_down_attempts = "conversions-fourth-down-attempts";
    private final static String rushes_yards = "rushes-yards";
    private final static String sacks_total = "sacks-total";
    private final static String rushing_average_yards_per = "rushing-average-yards-per";
    private final static String passes_yards_gross = "passes-yards-gross";
    private final static String passes_completions = "passes-completions";
    private final static String passes_attempts = "passes-attempts";
    private final static String passes_average_yards_per = "passes-average-yards-per";
    private final static String passes_yards_per_attempt = "passes-yards-per-attempt";
    private final static String passes_interceptions = "passes-interceptions";
    private final static String touchdowns_total = "touchdowns-total";
    private final static String touchdowns_rushing = "touchdowns-rushing";
    private final static String touchdowns_passing = "touchdowns-passing";
    private final static String touchdowns_receptions = "touchdowns-receptions";
    private final static String touchdowns_defensive = "touchdowns-defensive";
    private final static String field_goals_made = "field-goals-made";
    private final static String field_goal_attempts = "field-goal-attempts";
    private final static String rushes_attempts = "rushes-attempts";
    private final static String possession_duration = "possession-duration";

    /**
     * Attribute names and values for scope detection and playoff status, compared with equals
     * against the incoming attributes.
     */
    private final static String alignment_scope = "alignment-scope";
    private final static String competition_scope = "competition-scope";
    private final static String league = "league";
    private final static String playoff = "playoff";
    private final static String wild_card = "wild-card";
    private final static String division = "division";
    private final static String division_homefield = "division-homefield";
    private final static String clinched_playoff_with = "clinched-playoff-with";
    private final static String team_opposing = "team-opposing";

    /**
     * Values for mCompetitionScope that tell setStats which side of a stat to fill.
     */
    private final static int SCOPE_LEAGUE = 1;
    private final static int SCOPE_OPPOSING = 2;

    /**
     * Starts at 0, which matches neither scope, so setStats run before any scope is set creates
     * stat entries but writes no value into them. The value persists between parse calls.
     */
    private int mCompetitionScope = 0;

    public FootballTeam() {}

    public FootballTeam(Attributes atts) {
        super(atts);
    }

    public int getParticipantType() { return 3; }

    protected Player createPlayer() {
        return new FootballPlayer();
    }

    @Override
    public void parseMetadata(Attributes atts) {
        // check for a specific property and do something special with it
        String playoffstatus = atts.getValue(clinched_playoff_with);
        // When the clinch attribute is present it is stored as a property and the method returns,
        // so the base metadata parsing never sees any other attribute in that same set.
        if (playoffstatus != null) {
            setProperty(clinched_playoff_with, playoffstatus);
            return;
        }

        super.parseMetadata(atts);
    }

    /**
     * Team-stat tags always describe the team's own side, so the scope is forced to league before
     * the attributes are stored.
     */
    public void parseTeamStats(Attributes atts) {
        mCompetitionScope = SCOPE_LEAGUE;
        // might be able to just use below if tags use same attribute names
        setStats(atts);
    }

    /**
     * competition-scope chooses the side: "league" fills stat.value and "team-opposing" fills
     * stat.opponentvalue. A missing or unrecognised scope leaves the previous scope in place, so
     * the values go to whichever side was last used.
     */
    public void parseFootballStats(Attributes atts) {
        String scope = atts.getValue(competition_scope);
        if (scope != null) {
            if (scope.equals(league)) {
                mCompetitionScope = SCOPE_LEAGUE;
            } else if (scope.equals(team_opposing)) {
                mCompetitionScope = SCOPE_OPPOSING;
            }
        }
        setStats(atts);
    }

    /**
     * Attribute sets that carry alignment-scope, or failing that competition-scope, become their
     * own SportsOutcomeTotal in outcomeTotals, which is created on first use. Sets with neither
     * attribute are left to the base class.
     */
    public void parseOutcomeTotals(Attributes atts) {
        String scope = atts.getValue(alignment_scope);
        if (scope != null) {
            // if outcome totals list doesnt exist, instantiate it
            if (outcomeTotals == null) {
                outcomeTotals = new ArrayList();
            }

            // create new outcometotal object
            SportsOutcomeTotal outcometotal = new SportsOutcomeTotal(atts);

            // add it to list
            outcomeTotals.add(outcometotal);
        } else {
            scope = atts.getValue(competition_scope);
            if (scope != null) {

                // if outcome totals list doesnt exist, instantiate it
                if (outcomeTotals == null) {
                    outcomeTotals = new ArrayList();
                }

                // create new outcometotal object
                SportsOutcomeTotal outcometotal = new SportsOutcomeTotal(atts);

                // add it to list
                outcomeTotals.add(outcometotal);
            } else  {
                // do default processing, which is basically to add the totals
                // into the global outcometotal list
                super.parseOutcomeTotals(atts);
            }
        }
    }

    @Override
    public String getRecord() {
        // The season-wide "events-all" total is preferred. Without it the record is rebuilt from
        // home plus away totals, and without those the base record is used.
        SportsOutcomeTotal outcometotal = getOutcomeTotal("events-all");
        SportsOutcomeTotal atotal, htotal;
        String result, ties;
        int wins,losses,tiescount;

        if (outcometotal != null) {
            result = outcometotal.getWins() + "-" + outcometotal.getLosses();

            ties = outcometotal.getTies();
            // Ties are appended only when non-empty and not "0"; for example wins "10", losses "6"
            // and ties "1" give "10-6-1", while ties "0" give "10-6".
            if ((ties.length() > 0) && !ties.equals("0")) {
                result += "-" + ties;
            }
        } else {
            // do other outcome totals (home + away)
            htotal = getOutcomeTotal("events-home");
            atotal = getOutcomeTotal("events-away");

            // Both home and away totals are needed, otherwise the sums would be partial. For
            // example home 6-2-0 plus away 4-4-1 sum to "10-6-1", and a tie sum of 0 leaves
            // "10-6".
            if ((htotal != null) && (atotal != null)) {
                wins = Utils.ParseInteger(htotal.getWins());
                wins += Utils.ParseInteger(atotal.getWins());

                losses = Utils.ParseInteger(htotal.getLosses());
                losses += Utils.ParseInteger(atotal.getLosses());

                tiescount = Utils.ParseInteger(htotal.getTies());
                tiescount += Utils.ParseInteger(atotal.getTies());

                result = wins + "-" + losses;
                if (tiescount > 0) {
                    result += "-" + tiescount;
                }
            } else {
                result = super.getRecord();
            }
        }

        return result;
    }

    /**
     * Maps the stored clinch value to a one-character standings mark: "playoff" to "x",
     * "wild-card" to "y", "division" to "z" and "division-homefield" to "*". An empty or
     * unrecognised value gives "".
     */
    public String getPlayoffStatus() {
        String value = getPropertyValue(clinched_playoff_with);
        String playoff = "";

        if (value.length() > 0) {
            // The local variable named playoff hides the static constant of the same name, so the
            // constants are qualified with the class name to compare against the attribute values
            // rather than the local string.
            if (value.equals(FootballTeam.playoff)) {
                playoff = "x";
            } else if (value.equals(FootballTeam.wild_card)) {
                playoff = "y";
            } else if (value.equals(FootballTeam.division)) {
                playoff = "z";
            } else if (value.equals(FootballTeam.division_homefield)) {
                playoff = "*";
            }
        }

        return playoff;
    }

    /**
     * index addresses mStatsList, whose order is the order in which stats were first seen by
     * setStats, and it must lie within that list's size. The method returns null when no stats
     * have been parsed and for the attempt codes, so callers have to skip null rows.
     */
    public SportsTeamStat getTeamStat(int index) {
        SportsTeamStat result = null;
        SportsTeamStat tempstat;

        if (mStatsList != null) {
            tempstat = mStatsList.get(index);

            switch (tempstat.key) {
            // Made counts absorb their attempt counts; for example completions "20" with attempts
            // "32" become a single row "20/32", with the opponent side combined the same way.
            case STAT_conversions_third_down:
                result = createCombinedStat(tempstat, STAT_conversions_third_down_attempts, "/");
                break;
            case STAT_conversions_fourth_down:
                result = createCombinedStat(tempstat, STAT_conversions_fourth_down_attempts, "/");
                break;
            case STAT_passes_completions:
                result = createCombinedStat(tempstat, STAT_passes_attempts, "/");
                break;
            case STAT_field_goals_made:
                result = createCombinedStat(tempstat, STAT_field_goal_attempts, "/");
                break;
            // Attempt codes are folded into their paired made row, so returning them here would
            // show the same numbers twice.
            case STAT_conversions_third_down_attempts:
            case STAT_conversions_fourth_down_attempts:
            case STAT_passes_attempts:
            case STAT_field_goal_attempts:
                // dont add these stats to the result set
                // theyre handled by the parent ie Completions
                break;
            default:
                result = tempstat;
                break;
            }
        }
        return result;
    }

    /**
     * Builds a new SportsTeamStat rather than editing the stored one, so repeated calls never keep
     * appending to the cached values. If no stat exists for ratiokey, the separator is left
     * trailing, for example "20/".
     */
    private SportsTeamStat createCombinedStat(SportsTeamStat stat, int ratiokey, String sep) {
        SportsTeamStat tempstat, result;

        result = new SportsTeamStat();
        result.key = stat.key;
        result.value = stat.value + sep;
        result.opponentvalue = stat.opponentvalue + sep;

        // if yet another stat exists with ratio, consider that the 'total' and
        // append to the value+opponentvalue elements of the new stat
        if (mStatsMap.containsKey(ratiokey)) {
            tempstat = mStatsMap.get(ratiokey);
            result.value += tempstat.value;
            result.opponentvalue += tempstat.opponentvalue;
        }
        return result;
    }

    /**
     * Returns the display label for a stat code, or "" for a code without a label, including the
     * attempt codes that are shown inside their combined row. The table is filled on the first
     * call. Labels with leading spaces are sub-rows listed under the preceding upper-case heading.
     */
    public static String getStatDesc(int stat) {
        String result = "";

        if (mStatsDescLUT == null) {
            mStatsDescLUT = new HashMap();
            mStatsDescLUT.put(STAT_first_downs_total, "TOTAL 1ST DOWNS");
            mStatsDescLUT.put(STAT_first_downs_run, "    Rushing");
            mStatsDescLUT.put(STAT_first_downs_pass, "    Passing");
            mStatsDescLUT.put(STAT_first_downs_penalty, "    By Penalty");
            mStatsDescLUT.put(STAT_conversions_third_down, "3RD DOWN CONVERSIONS");
            mStatsDescLUT.put(STAT_conversions_fourth_down, "4TH DOWN CONVERSIONS");
            mStatsDescLUT.put(STAT_offensive_plays_yards, "TOTAL OFFENSIVE YARDS");
            mStatsDescLUT.put(STAT_offensive_plays_number, "    Plays");
            mStatsDescLUT.put(STAT_offensive_plays_average_yards_per_game, "    Average");
            mStatsDescLUT.put(STAT_rushes_yards, "TOTAL RUSHING YARDS");
            mStatsDescLUT.put(STAT_rushes_attempts, "    Plays");
            mStatsDescLUT.put(STAT_rushing_average_yards_per, "    Average");
            mStatsDescLUT.put(STAT_passes_yards_gross, "TOTAL PASSING YARDS");
            mStatsDescLUT.put(STAT_passes_completions, "    Comp/Att");
            mStatsDescLUT.put(STAT_passes_average_yards_per, "    Yds/Game");
            mStatsDescLUT.put(STAT_passes_yards_per_attempt, "    Yds/Att");
            mStatsDescLUT.put(STAT_passes_interceptions, "    Interceptions");
            mStatsDescLUT.put(STAT_touchdowns_total, "TOUCHDOWNS");
            mStatsDescLUT.put(STAT_touchdowns_rushing, "    Rushing");
            mStatsDescLUT.put(STAT_touchdowns_passing, "    Passing");
            mStatsDescLUT.put(STAT_touchdowns_receptions, "    Returns");
            mStatsDescLUT.put(STAT_touchdowns_defensive, "    Defensive");
            mStatsDescLUT.put(STAT_time_of_possession, "TIME OF POSSESSION");
            mStatsDescLUT.put(STAT_possession_duration, "TIME OF POSSESSION");
            mStatsDescLUT.put(STAT_turnover_ratio, "TURNOVER RATIO");
            mStatsDescLUT.put(STAT_field_goals_made, "FIELD GOALS");
            mStatsDescLUT.put(STAT_sacks_total, "SACKS");
        }

        if (mStatsDescLUT.containsKey(stat)) {
            result = mStatsDescLUT.get(stat);
        }
        return result;
    }

    /**
     * Translates an attribute local name into a stat code, returning 0 for null or for any name
     * not in the table. The table is built on the first call.
     */
    private static int statFromName(String name) {
        int result = 0;

        if (name == null) {
            return result;
        }

        if (mStatsLUT == null) {
            mStatsLUT = new HashMap();
            mStatsLUT.put(time_of_possession, STAT_time_of_possession);
            mStatsLUT.put(turnover_ratio, STAT_turnover_ratio);
            mStatsLUT.put(offensive_plays_yards, STAT_offensive_plays_yards);
            mStatsLUT.put(offensive_plays_number, STAT_offensive_plays_number);
            mStatsLUT.put(offensive_plays_average_yards_per_game, STAT_offensive_plays_average_yards_per_game);
            mStatsLUT.put(first_downs_total, STAT_first_downs_total);
            mStatsLUT.put(first_downs_run, STAT_first_downs_run);
            mStatsLUT.put(first_downs_pass, STAT_first_downs_pass);
            mStatsLUT.put(first_downs_penalty, STAT_first_downs_penalty);
            mStatsLUT.put(conversions_third_down, STAT_conversions_third_down);
            mStatsLUT.put(conversions_third_down_attempts, STAT_conversions_third_down_attempts);
            mStatsLUT.put(conversions_fourth_down, STAT_conversions_fourth_down);
            mStatsLUT.put(conversions_fourth_down_attempts, STAT_conversions_fourth_down_attempts);
            mStatsLUT.put(rushes_yards, STAT_rushes_yards);
            mStatsLUT.put(sacks_total, STAT_sacks_total);
            mStatsLUT.put(rushing_average_yards_per, STAT_rushing_average_yards_per);
            mStatsLUT.put(passes_yards_gross, STAT_passes_yards_gross);
            mStatsLUT.put(passes_completions, STAT_passes_completions);
            mStatsLUT.put(passes_attempts, STAT_passes_attempts);
            mStatsLUT.put(passes_interceptions, STAT_passes_interceptions);
            mStatsLUT.put(passes_average_yards_per, STAT_passes_average_yards_per);
            mStatsLUT.put(passes_yards_per_attempt, STAT_passes_yards_per_attempt);
            mStatsLUT.put(field_goals_made, STAT_field_goals_made);
            mStatsLUT.put(field_goal_attempts, STAT_field_goal_attempts);
            mStatsLUT.put(touchdowns_total, STAT_touchdowns_total);
            mStatsLUT.put(touchdowns_rushing, STAT_touchdowns_rushing);
            mStatsLUT.put(touchdowns_passing, STAT_touchdowns_passing);
            mStatsLUT.put(touchdowns_receptions, STAT_touchdowns_receptions);
            mStatsLUT.put(touchdowns_defensive, STAT_touchdowns_defensive);
            mStatsLUT.put(rushes_attempts, STAT_rushes_attempts);
            mStatsLUT.put(possession_duration, STAT_possession_duration);
        }
        if (mStatsLUT.containsKey(name)) {
            result = mStatsLUT.get(name).intValue();
        }
        return result;
    }

    /**
     * Applies every attribute whose value is non-null and whose name maps to a stat code to the
     * side chosen by mCompetitionScope. A stat is created and appended to the list only the first
     * time its code appears, so a league call and a later opposing call for the same code fill the
     * two sides of one SportsTeamStat.
     */
    private void setStats(Attributes atts) {
        int i, count, key;
        String name, value;
        SportsTeamStat stat;

        // The map and the list are created together and always receive the same new stat objects,
        // which lets getTeamStat index the list while createCombinedStat looks up partners by code
        // in the map.
        if (mStatsMap == null) {
            mStatsMap = new HashMap();
            mStatsList = new ArrayList();
        }

        count = atts.getLength();
        for (i = 0; i < count; i++) {
            value = atts.getValue(i);
            if (value != null) {
                name = atts.getLocalName(i);
                key = statFromName(name);
                if (key != 0) {
                    if (!mStatsMap.containsKey(key)) {
                        stat = new SportsTeamStat();
                        stat.key = key;
                        mStatsMap.put(key, stat);
                        mStatsList.add(stat);
                    } else {
                        stat = mStatsMap.get(key);
                    }
                    // An unmatched scope, such as the initial 0, skips both branches, so the stat
                    // exists but keeps its earlier values.
                    switch (mCompetitionScope) {
                    case SCOPE_LEAGUE :
                        stat.value = value;
                        break;
                    case SCOPE_OPPOSING :
                        stat.opponentvalue = value;
                        break;
                    }
                }
            }
        }
    }
}
