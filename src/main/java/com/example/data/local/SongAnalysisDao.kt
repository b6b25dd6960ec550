/*
 * Defines Room access to the song_analyses table. The list and search queries return Flows that
 * re-emit when the table changes, ordered newest analyzedTimestamp first. Single-row reads and
 * writes are suspend functions.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SongAnalysisDao {
    @Query("SELECT * FROM song_analyses ORDER BY analyzedTimestamp DESC")
    fun getAllAnalyses(): Flow<List<SongAnalysisEntity>>

    @Query("SELECT * FROM song_analyses WHERE id = :id")
    suspend fun getAnalysisById(id: Long): SongAnalysisEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAnalysis(entity: SongAnalysisEntity): Long

    @Update
    suspend fun updateAnalysis(entity: SongAnalysisEntity)

    @Delete
    suspend fun deleteAnalysis(entity: SongAnalysisEntity)

    /**
     * Matches the query as a substring of title, artist or genre, so an empty query returns every
     * row.
     */
    @Query("SELECT * FROM song_analyses WHERE title LIKE '%' || :query || '%' OR artist LIKE '%' || :query || '%' OR genre LIKE '%' || :query || '%' ORDER BY analyzedTimestamp DESC")
    fun searchAnalyses(query: String): Flow<List<SongAnalysisEntity>>

    /**
     * Deletes by key alone, without a loaded entity as deleteAnalysis needs.
     */
    @Query("DELETE FROM song_analyses WHERE id = :id")
    suspend fun deleteById(id: Long)
}
