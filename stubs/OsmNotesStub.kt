// Stand-in for the OpenStreetMap notes API (api.openstreetmap.org), used through CustomPlaces.osmApiUrl.
// POST /api/0.6/notes.json with a form body lat, lon, text stores a note and answers it as a GeoJSON Feature
// whose properties.id is the new note's id; a missing or invalid field answers 400 as the API does.
package stubs

import java.util.concurrent.CopyOnWriteArrayList

class OsmNotesStub : MapStubServer() {
    data class Note(val id: Long, val lat: Double, val lon: Double, val text: String)

    val notes = CopyOnWriteArrayList<Note>()

    init {
        serve("/api/0.6/notes.json") { ex ->
            if (ex.requestMethod != "POST") return@serve send(ex, 405, "text/plain", "Only POST".toByteArray())
            val form = params(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val lat = form["lat"]?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
            val lon = form["lon"]?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
            val text = form["text"].orEmpty()
            if (lat == null || lon == null || text.isBlank())
                return@serve send(ex, 400, "text/plain", "No lat, lon or text was given".toByteArray())
            val note = synchronized(notes) { Note(notes.size + 1L, lat, lon, text).also { notes.add(it) } }
            sendJson(ex, 200, org.json.JSONObject().put("type", "Feature")
                .put("geometry", org.json.JSONObject().put("type", "Point").put("coordinates", org.json.JSONArray().put(lon).put(lat)))
                .put("properties", org.json.JSONObject().put("id", note.id).put("status", "open")
                    .put("comments", org.json.JSONArray().put(org.json.JSONObject().put("text", text)))))
        }
        start()
    }
}
