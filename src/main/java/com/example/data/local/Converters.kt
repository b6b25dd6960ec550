/*
 * Stores song sections, float lists and string lists as single text columns for Room, converting
 * both ways. Sections are written as a JSON array with one object per section and the type stored
 * by enum name. Floats are joined with commas and strings with a triple-bar separator. All three
 * readers return an empty list for null or blank text. Only the section reader fills missing
 * fields with defaults.
 */
package com.example.data.local

import androidx.room.TypeConverter
import com.example.data.model.SectionType
import com.example.data.model.SongSection
import org.json.JSONArray
import org.json.JSONObject

class Converters {

    @TypeConverter
    fun fromSectionsList(sections: List<SongSection>?): String {
        // A null list is stored as an empty JSON array, which toSectionsList reads back as an
        // empty list.
        if (sections == null) return "[]"
        val arr = JSONArray()
        sections.forEach { sec ->
            val obj = JSONObject()
            obj.put("name", sec.name)
            // The enum name is stored so toSectionsList can restore it with valueOf.
            obj.put("type", sec.type.name)
            obj.put("startMs", sec.startMs)
            obj.put("endMs", sec.endMs)
            // Energy is widened to Double for JSON, then read back with optDouble and narrowed to
            // Float.
            obj.put("energy", sec.energy.toDouble())
            obj.put("description", sec.description)
            obj.put("chordProgression", sec.chordProgression)
            arr.put(obj)
        }
        return arr.toString()
    }

    @TypeConverter
    fun toSectionsList(data: String?): List<SongSection> {
        if (data.isNullOrBlank()) return emptyList()
        val list = mutableListOf<SongSection>()
        try {
            val arr = JSONArray(data)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val typeStr = obj.optString("type", SectionType.VERSE.name)
                // A type name that valueOf rejects becomes VERSE, so the section is kept rather
                // than dropped.
                val type = try {
                    SectionType.valueOf(typeStr)
                } catch (e: Exception) {
                    SectionType.VERSE
                }
                // Missing fields take defaults. The name becomes "Section N" from the 1-based
                // position, so index 0 gives "Section 1". Times default to 0 and energy to 0.5.
                list.add(
                    SongSection(
                        name = obj.optString("name", "Section ${i + 1}"),
                        type = type,
                        startMs = obj.optLong("startMs", 0L),
                        endMs = obj.optLong("endMs", 0L),
                        energy = obj.optDouble("energy", 0.5).toFloat(),
                        description = obj.optString("description", ""),
                        chordProgression = obj.optString("chordProgression", "")
                    )
                )
            }
        } catch (e: Exception) {
            // Malformed data: keep the sections parsed so far
        }
        // If parsing throws partway through, the sections added before the failure are still
        // returned.
        return list
    }

    @TypeConverter
    fun fromFloatList(floats: List<Float>?): String {
        // A null list and an empty list both store "", and both read back as an empty list.
        if (floats == null) return ""
        return floats.joinToString(",")
    }

    @TypeConverter
    fun toFloatList(data: String?): List<Float> {
        if (data.isNullOrBlank()) return emptyList()
        return try {
            // Pieces that don't parse as floats are skipped, so "1.0,x,2.5" yields [1.0, 2.5].
            data.split(",").mapNotNull { it.trim().toFloatOrNull() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    @TypeConverter
    fun fromStringList(strings: List<String>?): String {
        if (strings == null) return ""
        return strings.joinToString("|||")
    }

    @TypeConverter
    fun toStringList(data: String?): List<String> {
        if (data.isNullOrBlank()) return emptyList()
        // Blank pieces are dropped, so "a||||||b" splits into a, "", b and returns [a, b].
        return data.split("|||").filter { it.isNotBlank() }
    }
}
