/*
 * Maps a schedule row to a bundled artwork file by matching its event, competition and sport text.
 * MotoGP classes are tested before F1, and an empty string means no match.
 */
package ott.vlc;

import org.json.JSONObject;

/** Picks bundled championship artwork for a schedule row. */
public final class MotorArtwork192
{
    public static String asset(JSONObject row)
    {
        if(row==null)return "";
        String text=MotorTiming192.clean(row.optString("event")+" "+row.optString("competition")+" "+row.optString("sport"));
        if(text.matches(".*\\b(?:moto ?gp|moto ?2|moto ?3)\\b.*"))return "ott192-motogp.jpg";
        if(text.matches(".*\\b(?:f1|formula ?1|formula uno|formula one)\\b.*"))return "ott192-f1.jpg";
        return "";
    }
}
