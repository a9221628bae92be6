/*
 * Supplies a fixed, in-memory list of six CinematicMovie values, built once when the file is first
 * loaded, for code that needs movie data without a network or database source. Each entry is built
 * positionally from an id, two strings, two image URLs with different width segments, a genre list
 * and a Double.
 */
package com.dalredor.nativescreen.cinematic

/**
 * Ids run from 1 to 6 with no repeats. The list is read-only, so callers cannot add or remove
 * entries. No named arguments are used, so any new entry must keep the same argument order as the
 * existing ones to match the CinematicMovie constructor.
 */
val cinematicMockMovies: List<CinematicMovie> = listOf(
    CinematicMovie(1L,
        "Joker",
        "\u062c\u0648\u06a9\u0631",
        "https://image.tmdb.org/t/p/w780/udDclJoHjfjb8Ekgsd4FDteOkCU.jpg",
        "https://image.tmdb.org/t/p/w1280/n6bUvigpRFqSwmPp1m2YADdbRBc.jpg",
        listOf("Crime", "Drama", "Thriller"),
        9.0),
    CinematicMovie(2L,
        "Dune: Part Two",
        "\u062a\u0644\u200c\u0645\u0627\u0633\u0647: \u0642\u0633\u0645\u062a \u062f\u0648\u0645",
        "https://image.tmdb.org/t/p/w780/8b8R8l88Qje9dn9OE8PY05Nxl1X.jpg",
        "https://image.tmdb.org/t/p/w1280/xOMo8BRK7PfcJv9JCnx7s5hj0PX.jpg",
        listOf("Action", "Sci-Fi", "Adventure"),
        8.8),
    CinematicMovie(3L,
        "Oppenheimer",
        "\u0627\u0648\u067e\u0646\u0647\u0627\u06cc\u0645\u0631",
        "https://image.tmdb.org/t/p/w780/ptpr0kGAckfQkJeJIt8st5dglvd.jpg",
        "https://image.tmdb.org/t/p/w1280/fm6KqXpk3M2HVveHwCrBSSBaO0V.jpg",
        listOf("Biography", "Drama", "History"),
        8.7),
    CinematicMovie(4L,
        "Interstellar",
        "\u0645\u06cc\u0627\u0646\u200c\u0633\u062a\u0627\u0631\u0647\u200c\u0627\u06cc",
        "https://image.tmdb.org/t/p/w780/gEU2QniE6E77NI6lCU6MxlNBvIx.jpg",
        "https://image.tmdb.org/t/p/w1280/rAiYTfKGqDCRIIqo664sY9XZIvQ.jpg",
        listOf("Sci-Fi", "Drama", "Adventure"),
        9.1),
    CinematicMovie(5L,
        "The Batman",
        "\u0628\u062a\u0645\u0646",
        "https://image.tmdb.org/t/p/w780/74xTEgt7R36Fpooo50r9T25onhq.jpg",
        "https://image.tmdb.org/t/p/w1280/b0PlSFdDwbyK0cf5RxwDpaOJQvQ.jpg",
        listOf("Action", "Crime", "Mystery"),
        8.2),
    CinematicMovie(6L,
        "Top Gun: Maverick",
        "\u062a\u0627\u067e \u06af\u0627\u0646: \u0645\u0627\u0648\u0631\u06cc\u06a9",
        "https://image.tmdb.org/t/p/w780/62HCnUTziyWcpDaBO2i1DX17ljH.jpg",
        "https://image.tmdb.org/t/p/w1280/odJ4hx6g6vBt4lBWKFD1tI8WS4x.jpg",
        listOf("Action", "Drama"),
        8.9)
)
