/*
 * Translates the app's Dutch interface strings into Italian through a static lookup table that is
 * filled once when the class loads. A single static language flag, set by use(), controls two
 * things: whether t() translates at all, and which Locale locale() reports. Callers pass the exact
 * Dutch source text and get back the Italian entry when Italian is active and the text is a key.
 * Otherwise they get their own string back unchanged, so Dutch is both the default and the
 * fallback. Because the flag is shared static state, a language change through use() affects every
 * later t() and locale() call across the app.
 */
package app.rio.player;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Maps the Dutch UI texts to Italian when Italian is the selected language. */
final class I18n {
    /**
     * Starts false, so every call made before use("it") yields Dutch text and the "nl" locale.
     */
    private static boolean italian;
    /**
     * Keys are the literal Dutch strings, matched with String equality. The match is
     * case-sensitive and includes leading or trailing spaces, typographic ellipses, curly
     * apostrophes, dashes and embedded newlines, so a key that differs from the caller's text by
     * even one such character silently falls back to Dutch.
     */
    private static final Map<String, String> words = new HashMap<>();

    static {
        // Filled once during class initialisation, before any static method can run, so use(),
        // locale() and t() always see the complete table.
        words.put("Verbinden met portal…", "Connessione al portale…");
        words.put("Het portaladres is niet bereikbaar. Controleer het adres in het beheerpaneel.", "Il portale non è raggiungibile. Controlla l'indirizzo nel pannello di gestione.");
        words.put("De portal reageert niet op tijd. Probeer opnieuw.", "Il portale non risponde in tempo. Riprova.");
        words.put("De portal weigert toegang. Controleer gebruikersnaam, wachtwoord en abonnement in het beheerpaneel.", "Il portale rifiuta l'accesso. Controlla nome utente, password e abbonamento nel pannello di gestione.");
        words.put("De beveiligde verbinding met de portal is mislukt. Controleer het portaladres.", "Connessione sicura al portale non riuscita. Controlla l'indirizzo.");
        words.put("De portal geeft geen geldig antwoord. Controleer of het adres een Xtream-portal is.", "Il portale non restituisce una risposta valida. Verifica che sia un portale Xtream.");
        // Keys ending in ": " or a space are prefixes that callers extend with a value. The
        // Italian values keep the same trailing separator so the appended value stays spaced
        // correctly. Only the fragment itself is a key, never the finished string with the value
        // attached.
        words.put("De portal geeft een serverfout: ", "Errore del server del portale: ");
        words.put("Laden niet gelukt. Controleer de portalgegevens in het beheerpaneel en probeer opnieuw.", "Caricamento non riuscito. Controlla i dati del portale nel pannello di gestione e riprova.");
        words.put("Jouw RIO-apparaat", "Il tuo dispositivo RIO");
        words.put("Apparaatcode", "Codice dispositivo");
        words.put("Mijn lijsten", "Le mie liste");
        words.put("Kies de lijst die je wilt openen.", "Scegli la lista da aprire.");
        words.put("Lijst laden op dit apparaat…", "Caricamento della lista sul dispositivo…");
        words.put("Vernieuwen", "Aggiorna");
        words.put("Je eigen portal wordt opgehaald…", "Caricamento del tuo portale…");
        words.put("Je beheerder koppelt jouw M3U-bestand. Je hoeft hier niets in te vullen.", "Il gestore collega la tua lista M3U. Non devi inserire nulla qui.");
        words.put("Verbinding niet beschikbaar. Controleer internet of neem contact op met je beheerder.", "Collegamento non disponibile. Controlla Internet o contatta il gestore.");
        words.put("Vooruit of terug spoelen", "Avanti o indietro");
        words.put("Meer titels laden…", "Caricamento degli altri titoli…");
        words.put("Actief", "Attivo");
        words.put("Online toestemming van je beheerder is vereist.", "È necessaria l’autorizzazione online del gestore.");
        words.put("Geactiveerd", "Attivato");
        words.put("Activering vereist", "Attivazione necessaria");
        words.put("Alleen portals die je beheerder heeft toegewezen zijn beschikbaar.", "Sono disponibili solo i portali assegnati dal gestore.");
        words.put("Alleen je beheerder kan je account activeren of wijzigen.", "Solo il gestore può attivare o modificare il tuo account.");
        words.put("Toegang niet beschikbaar. Controleer internet en laat je beheerder dit apparaat en de portal activeren.", "Accesso non disponibile. Controlla internet e chiedi al gestore di attivare questo dispositivo e il portale.");
        words.put("Doorgaan naar RIO", "Continua su RIO");
        words.put("Account synchroniseren…", "Sincronizzazione account…");
        words.put("Je opgeslagen accounts blijven beschikbaar als er geen verbinding is.", "Gli account salvati rimangono disponibili se manca la connessione.");
        // "Apparaatcode: " and "Apparaatcode" are separate keys, one a labelled prefix and one a
        // standalone title, so each form needs its own entry.
        words.put("Apparaatcode: ", "Codice dispositivo: ");
        words.put("Geef deze apparaatcode aan je beheerder. Je account wordt automatisch opgehaald.", "Comunica questo codice al tuo gestore. Il tuo account viene caricato automaticamente.");
        words.put("Koppeling nog niet beschikbaar. Controleer internet of vraag je beheerder de koppeling te activeren.", "Collegamento non ancora disponibile. Controlla internet o chiedi al gestore di attivare il collegamento.");
        words.put("Instellingen konden niet worden geopend. Stuur een foto van deze melding.", "Impossibile aprire le impostazioni. Invia una foto di questo messaggio.");
        words.put("RIO-speler (Hardware/Software)", "Lettore RIO (Hardware/Software)");
        words.put("Automatisch (Hardware/Software)", "Automatico (Hardware/Software)");
        words.put("Alleen hardware", "Solo hardware");
        words.put("Alleen software", "Solo software");
        words.put("Videodecoder: ", "Decoder video: ");
        words.put("Videodecoder", "Decoder video");
        words.put("Automatisch gebruikt eerst hardware en probeert een andere decoder als het starten mislukt. Software hangt af van je toestel en kan trager zijn. Geldt voor de RIO-speler.", "Automatico usa prima l’hardware e prova un altro decoder se l’avvio fallisce. Il software dipende dal dispositivo e può essere più lento. Vale per il lettore RIO.");
        words.put("Beschermde categorie", "Categoria protetta");
        words.put("Houd OK 3 seconden ingedrukt en laat los om binnen te gaan.", "Tieni premuto OK per 3 secondi e rilascia per entrare.");
        words.put("Laat los om binnen te gaan", "Rilascia per entrare");
        words.put("App bijwerken", "Aggiorna app");
        words.put("Zoeken naar updates…", "Ricerca aggiornamenti…");
        words.put("De beheerder heeft nog geen update gepubliceerd.", "Il gestore non ha ancora pubblicato un aggiornamento.");
        words.put("Je hebt de nieuwste versie.", "Hai già la versione più recente.");
        words.put("Nieuwe versie: ", "Nuova versione: ");
        words.put("Download en installeer de update. Je gegevens blijven bewaard. Android vraagt om bevestiging. Kies na installatie Openen om RIO te starten.", "Scarica e installa l’aggiornamento. I tuoi dati restano salvati. Android richiede una conferma. Dopo l’installazione scegli Apri per avviare RIO.");
        words.put("Bijwerken", "Aggiorna");
        words.put("Updatecontrole niet gelukt. Controleer je internet of probeer later opnieuw.", "Verifica aggiornamenti non riuscita. Controlla la connessione o riprova più tardi.");
        words.put("Update downloaden…", "Download aggiornamento…");
        words.put("De update kon niet veilig worden gedownload. Probeer later opnieuw.", "Non è stato possibile scaricare e verificare l’aggiornamento. Riprova più tardi.");
        words.put("Installatie toestaan", "Consenti installazione");
        words.put("Sta updates vanuit RIO eenmalig toe en ga daarna terug. Android vraagt vervolgens om de installatie te bevestigen.", "Consenti una volta gli aggiornamenti da RIO, poi torna indietro. Android ti chiederà di confermare l’installazione.");
        words.put("Dit toestel kan de installatie niet openen. Vraag de beheerder om hulp.", "Questo dispositivo non riesce ad aprire l’installazione. Chiedi aiuto al gestore.");
        words.put("Installatie niet toegestaan. Je kunt later opnieuw bijwerken.", "Installazione non consentita. Potrai riprovare più tardi.");
        words.put("Update niet geïnstalleerd. Je huidige versie blijft beschikbaar.", "Aggiornamento non installato. La versione attuale rimane disponibile.");
        words.put("Account beheren", "Gestisci account");
        words.put("Instellingen", "Impostazioni");
        words.put("Standaardspeler", "Lettore predefinito");
        words.put("Standaardspeler: ", "Lettore predefinito: ");
        words.put("RIO-speler", "Lettore RIO");
        words.put("Cache legen", "Svuota cache");
        words.put("Cache legen?", "Svuotare la cache?");
        words.put("Cache geleegd.", "Cache svuotata.");
        words.put("Legen", "Svuota");
        words.put("Taal: ", "Lingua: ");
        // The value reverses the order to "Lingua / Taal", so the currently active language's word
        // is shown first in either language.
        words.put("Taal / Lingua", "Lingua / Taal");
        words.put("‹  Welkom", "‹  Benvenuto");
        words.put("Afbeeldingen en tijdelijke lijsten worden opnieuw geladen. Accounts, favorieten en kijkposities blijven bewaard.", "Le immagini e gli elenchi temporanei saranno ricaricati. Account, preferiti e posizioni di visione restano salvati.");
        // These fragments begin with a space and a middle dot so they can be appended directly
        // after other text; the leading space is part of the key and must be present in the
        // caller's string.
        words.put(" · welkom", " · benvenuto");
        words.put(" · verbinden", " · connessione");
        words.put(" · code ", " · codice ");
        words.put(" · Verder vanaf ", " · Riprendi da ");
        words.put("Kies je portal", "Scegli il portale");
        words.put("Je zes portals · inloggegevens worden per apparaat bewaard", "I tuoi sei portali · credenziali salvate sul dispositivo");
        words.put("Gegevens opgeslagen", "Dati salvati");
        words.put("Eenmalig inloggen", "Accedi una sola volta");
        words.put("Opnieuw inloggen nodig", "Accedi di nuovo");
        // "Code " with a trailing space is distinct from "Code" and from "Codice " in the values;
        // only the exact spaced form is translated.
        words.put("Code ", "Codice ");
        words.put("Geldig t/m ", "Valido fino al ");
        words.put("Tik op een portal om te kijken. Houd een portal ingedrukt om gegevens te wijzigen of te wissen. Een opgeslagen account betekent niet dat de server online is.", "Seleziona un portale per guardare. Tieni premuto per modificare o cancellare i dati. Un account salvato non garantisce che il server sia online.");
        words.put("Openen", "Apri");
        words.put("Inloggegevens wijzigen", "Modifica credenziali");
        words.put("Opgeslagen gegevens wissen", "Cancella dati salvati");
        // Read with the next entry: the Dutch prefix "Inloggegevens voor " and suffix " op dit
        // apparaat wissen?" surround a portal name. The Italian values are worded so the same
        // prefix + name + suffix order still forms a question, "Credenziali di <name> su questo
        // dispositivo: cancellarle?".
        words.put("Inloggegevens voor ", "Credenziali di ");
        words.put(" op dit apparaat wissen?", " su questo dispositivo: cancellarle?");
        words.put("Wissen", "Cancella");
        words.put("Annuleren", "Annulla");
        words.put("Je opgeslagen account wordt gecontroleerd…", "Verifica dell’account salvato…");
        words.put("De opgeslagen gegevens kunnen niet worden geopend. Log voor deze portal opnieuw in.", "Impossibile aprire i dati salvati. Accedi nuovamente a questo portale.");
        words.put("Log eenmaal in met je serverabonnement. Je gegevens worden versleuteld op dit apparaat opgeslagen.", "Accedi una volta con il tuo abbonamento. Le credenziali saranno salvate in forma crittografata sul dispositivo.");
        words.put("Gebruikersnaam", "Nome utente");
        words.put("Wachtwoord", "Password");
        words.put("Inloggen en onthouden", "Accedi e ricorda");
        words.put("Vul gebruikersnaam en wachtwoord in.", "Inserisci nome utente e password.");
        words.put("Terug naar portals", "Torna ai portali");
        words.put("Je bent ingelogd, maar opslaan op dit apparaat is niet gelukt. Bij de volgende start moet je opnieuw inloggen.", "Accesso riuscito, ma non è stato possibile salvare i dati. Al prossimo avvio dovrai accedere di nuovo.");
        words.put("Verbinding niet gelukt. Controleer internet en je abonnement. De portal kan ook uitgeschakeld zijn. Je opgeslagen gegevens zijn behouden.", "Connessione non riuscita. Controlla internet e l’abbonamento. Il portale potrebbe essere disattivato. I dati salvati sono conservati.");
        words.put("Opnieuw proberen", "Riprova");
        words.put("Inloggegevens aanpassen", "Modifica credenziali");
        words.put("Andere portal", "Altro portale");
        words.put("Live tv & gids", "TV in diretta e guida");
        words.put("Films", "Film");
        words.put("Series", "Serie");
        words.put("Categorieën konden niet worden geladen. Alle titels wordt geprobeerd.", "Impossibile caricare le categorie. Provo a caricare tutti i titoli.");
        words.put("Categorieën konden niet worden geladen. Alle zenders wordt geprobeerd.", "Impossibile caricare le categorie. Provo a caricare tutti i canali.");
        words.put("Alle categorieën", "Tutte le categorie");
        words.put("Alle zenders", "Tutti i canali");
        words.put("Livezenders", "Canali in diretta");
        words.put("LIVEZENDERS", "CANALI IN DIRETTA");
        words.put("Programmagids laden…", "Caricamento guida TV…");
        words.put("Programmagids ›", "Guida TV ›");
        words.put("Geen programmagids beschikbaar voor deze zender.", "Guida TV non disponibile per questo canale.");
        // Key and value are identical, so t() returns the same text whether or not Italian is
        // active.
        words.put("Programma", "Programma");
        words.put("Kies een zender", "Scegli un canale");
        words.put("Kies een zender voor beeld en programmagids", "Scegli un canale per il video e la guida TV");
        words.put("De programmagids verschijnt hier.", "La guida TV apparirà qui.");
        words.put("Inhoud niet beschikbaar.", "Contenuto non disponibile.");
        words.put("Opnieuw laden", "Ricarica");
        words.put("Zoeken op titel…", "Cerca per titolo…");
        words.put("Geen titels gevonden.", "Nessun titolo trovato.");
        words.put("Geen zenders gevonden.", "Nessun canale trovato.");
        words.put("Geen zenders beschikbaar.", "Nessun canale disponibile.");
        words.put("Laden mislukt. Kies de categorie opnieuw.", "Caricamento non riuscito. Seleziona nuovamente la categoria.");
        words.put("Laden niet gelukt. Ga terug en probeer opnieuw.", "Caricamento non riuscito. Torna indietro e riprova.");
        words.put("De server gaf geen bruikbare inhoud terug.", "Il server non ha restituito contenuti validi.");
        words.put("Filminformatie laden…", "Caricamento informazioni sul film…");
        words.put("Geen extra filminformatie beschikbaar.", "Nessuna informazione aggiuntiva sul film.");
        words.put("Geen afleveringen beschikbaar.", "Nessun episodio disponibile.");
        // Translating "Seizoen " gives "Stagione ", but "Seizoen 2" is not a key and comes back
        // unchanged. Numbered labels therefore work only when the fragment is translated before
        // the number is appended.
        words.put("Seizoen ", "Stagione ");
        words.put("Aflevering", "Episodio");
        words.put("Deze stream heeft geen geldig adres.", "L’indirizzo di questo stream non è valido.");
        words.put("Afspelen niet gelukt. Controleer je verbinding of probeer een andere titel.", "Riproduzione non riuscita. Controlla la connessione o prova un altro titolo.");
        words.put("Verder kijken vanaf ", "Riprendi da ");
        words.put("Verder kijken", "Riprendi");
        words.put("Opnieuw beginnen", "Ricomincia");
        words.put("VLC installeren", "Installa VLC");
        words.put("Installeer VLC for Android van VideoLAN op dit toestel. Ga daarna terug naar RIO en kies opnieuw VLC.", "Installa VLC for Android di VideoLAN su questo dispositivo, poi torna in RIO e riprova.");
        words.put("Zoek VLC for Android van VideoLAN in de appwinkel van je toestel.", "Cerca VLC for Android di VideoLAN nello store del dispositivo.");
        words.put("Stoppen met kijken?", "Interrompere la visione?");
        words.put("Je kijkpositie wordt bewaard, zodat je later verder kunt kijken.", "La posizione verrà salvata per riprendere la visione più tardi.");
        words.put("Ja, stoppen", "Sì, interrompi");
        words.put("Nee, verder kijken", "No, continua");
        words.put("RIO afsluiten?", "Chiudere RIO?");
        words.put("Ja, afsluiten", "Sì, chiudi");
        words.put("Nee", "No");
        words.put("Houd een titel of OK ingedrukt voor favorieten.", "Tieni premuto un titolo o OK per gestire i preferiti.");
        words.put("Favoriet aan/uit", "Aggiungi o rimuovi dai preferiti");
        words.put("Kies eerst een zender.", "Scegli prima un canale.");
        words.put("★ Favorieten", "★ Preferiti");
        words.put("★ Verwijderen uit favorieten", "★ Rimuovi dai preferiti");
        words.put("☆ Toevoegen aan favorieten", "☆ Aggiungi ai preferiti");
        words.put("Toegevoegd aan favorieten", "Aggiunto ai preferiti");
        words.put("Verwijderd uit favorieten", "Rimosso dai preferiti");
        words.put("Terug naar hoofdmenu", "Torna al menu principale");
        words.put("Standaard", "Predefinito");
        words.put("Titel A–Z", "Titolo A–Z");
        words.put("Titel Z–A", "Titolo Z–A");
        words.put("Nieuwste eerst", "Più recenti");
        words.put("Titels sorteren", "Ordina titoli");
        words.put("Zoek titel…", "Cerca titolo…");
        words.put("Zoek binnen gekozen categorie", "Cerca nella categoria selezionata");
        words.put("Titels laden…", "Caricamento titoli…");
        words.put("Zenders laden…", "Caricamento canali…");
        words.put("Zoek zender", "Cerca canale");
        words.put("Zoek een zender…", "Cerca un canale…");
        words.put("Volledig scherm", "Schermo intero");
        words.put("Audio kiezen", "Scegli audio");
        words.put("Audiotaal / geluidsspoor kiezen", "Scegli lingua / traccia audio");
        words.put("Ondertiteling", "Sottotitoli");
        words.put("Ondertiteling ", "Sottotitoli ");
        words.put("Ondertiteling kiezen", "Scegli sottotitoli");
        words.put("CC Ondertitels", "CC Sottotitoli");
        words.put("Beeldformaat", "Formato video");
        words.put("Stoppen", "Interrompi");
        words.put("TV-geluidsmodus: ", "Modalità audio TV: ");
        // These toggle labels use an em dash; a caller string built with a plain hyphen would not
        // match and would stay Dutch.
        words.put("AAN — tik om uit te zetten", "ATTIVA — premi per disattivare");
        words.put("UIT — tik om aan te zetten", "DISATTIVA — premi per attivare");
        // Mapped to the plural "Disattivati", a form that agrees with a plural noun such as
        // "Sottotitoli" but not with a singular one; any other use of "Uit" gets this same word.
        words.put("Uit", "Disattivati");
        words.put("Automatisch", "Automatico");
        words.put("Deze video biedt momenteel geen ondersteunde ondertitels aan. Probeer het opnieuw zodra het beeld speelt.", "Al momento non sono disponibili sottotitoli supportati. Riprova quando inizia la riproduzione.");
        words.put("Er zijn nog geen ondersteunde audiosporen beschikbaar. Probeer het opnieuw zodra het beeld speelt.", "Al momento non sono disponibili tracce audio supportate. Riprova quando inizia la riproduzione.");
        words.put("Origineel — volledig beeld", "Originale — immagine intera");
        words.put("Scherm vullen — randen bijsnijden", "Riempi schermo — ritaglia bordi");
        words.put("Uitrekken naar scherm", "Adatta allo schermo");
        words.put("Niet ondersteund op deze audio-uitvoer", "Non supportato da questa uscita audio");
        words.put("Dit audiospoor is herkend, maar kan met de huidige audio-uitvoer niet worden afgespeeld.", "Questa traccia audio è stata riconosciuta, ma non può essere riprodotta con l’uscita audio attuale.");
        words.put("Er zijn nog geen audiosporen gevonden. Probeer het opnieuw zodra het beeld speelt.", "Non sono ancora state rilevate tracce audio. Riprova quando inizia la riproduzione.");
        words.put(" kanalen", " canali");
        words.put("Kies een zender om eerdere programma’s te bekijken.", "Scegli un canale per rivedere i programmi già trasmessi.");
        words.put("Deze server biedt geen zenders met catch-up aan.", "Questo server non offre canali con catch-up.");
        words.put("Geen terugkijkprogramma’s beschikbaar in de gids van deze zender.", "Nessun programma da rivedere disponibile nella guida di questo canale.");
        words.put("Dit programma valt buiten de terugkijkperiode.", "Questo programma non rientra nel periodo disponibile per il catch-up.");
        words.put("‹  Films", "‹  Film");
        words.put("‹  Series", "‹  Serie");
        words.put("▶  Film afspelen", "▶  Riproduci film");
        words.put("▶  Verder kijken vanaf ", "▶  Riprendi da ");
        words.put("↻  Opnieuw beginnen", "↻  Ricomincia");
        // Menu tile labels are three lines joined by \n: symbol, title, subtitle. The key must
        // contain the same symbol and newlines. Each value keeps the symbol and line layout and
        // replaces only the two text lines.
        words.put("▣\nLIVE TV\nZenders & programmagids", "▣\nTV IN DIRETTA\nCanali e guida TV");
        words.put("▶\nFILMS\nPosters & categorieën", "▶\nFILM\nLocandine e categorie");
        words.put("▤\nSERIES\nSeizoenen & afleveringen", "▤\nSERIE\nStagioni ed episodi");
        words.put("↶\nCATCH-UP\nProgramma’s terugkijken", "↶\nCATCH-UP\nRivedi i programmi");
        words.put("⚙\nINSTELLINGEN\nSpeler, account en taal", "⚙\nIMPOSTAZIONI\nLettore, account e lingua");
        words.put("⇄\nANDERE PORTAL\nKies een andere server", "⇄\nALTRO PORTALE\nScegli un altro server");
    }

    /**
     * Only the exact tag "it" selects Italian. Anything else, including "IT", "it-IT", an empty
     * string or null, switches back to Dutch, and calling equals on the literal keeps null from
     * throwing.
     */
    static void use(String languageTag) { italian = "it".equals(languageTag); }
    /**
     * Creates a new language-only Locale on each call, either "it" or "nl" with no country part,
     * reflecting the flag at the moment of the call.
     */
    static Locale locale() { return new Locale(italian ? "it" : "nl"); }
    /**
     * In Dutch mode the input is returned as-is without touching the map. In Italian mode
     * getOrDefault returns the mapped value, or the input itself when it is not a key. For
     * example, t("Films") gives "Film", while t("Onbekend") comes back as "Onbekend".
     */
    static String t(String text) { return italian ? words.getOrDefault(text, text) : text; }
}
