/*
 * Stand-in for the WordNet lookup server (lookup-server.example/wnservlet/server), which can't be had.
 * A small HTTP server on 127.0.0.1 that answers the MIDlet's queries in the server's text format,
 * with real WordNet 3.1 lookups done by extJWNL. The MIDlet reaches it as its HTTP proxy.
 */
package wnserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import net.sf.extjwnl.JWNLException;
import net.sf.extjwnl.data.IndexWord;
import net.sf.extjwnl.data.POS;
import net.sf.extjwnl.data.Pointer;
import net.sf.extjwnl.data.PointerType;
import net.sf.extjwnl.data.Synset;
import net.sf.extjwnl.data.Word;
import net.sf.extjwnl.dictionary.Dictionary;

public final class LookupServer {
    /** Most words in a fuzzy or a wildcard answer. */
    static final int MOST_WORDS = 30;

    /** Relation letters, in the order of the MIDlet's relation sections. */
    private static final Map<PointerType, Character> LETTERS = new HashMap<>();

    static {
        PointerType[] types = {PointerType.ANTONYM, PointerType.HYPERNYM, PointerType.HYPONYM,
            PointerType.MEMBER_HOLONYM, PointerType.SUBSTANCE_HOLONYM, PointerType.PART_HOLONYM,
            PointerType.MEMBER_MERONYM, PointerType.SUBSTANCE_MERONYM, PointerType.PART_MERONYM,
            PointerType.ATTRIBUTE, PointerType.ENTAILMENT, PointerType.CAUSE, PointerType.SEE_ALSO,
            PointerType.VERB_GROUP, PointerType.SIMILAR_TO, PointerType.PARTICIPLE_OF, PointerType.PERTAINYM};
        for (int i = 0; i < types.length; i++) LETTERS.put(types[i], (char) ('a' + i));
        LETTERS.put(PointerType.INSTANCE_HYPERNYM, 'b');
        LETTERS.put(PointerType.INSTANCES_HYPONYM, 'c');
    }

    private final Dictionary dictionary;
    private List<String> lemmas;
    /** Picks the random words; the setting lookup.seed makes their order repeatable. */
    private final Random random = new Random(Long.getLong("lookup.seed", System.nanoTime()));

    public LookupServer() throws JWNLException {
        dictionary = Dictionary.getDefaultResourceInstance();
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = new LookupServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        System.out.println("Lookup server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves on 127.0.0.1 at that port (0 for any free one). */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wnservlet/server", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getQuery());
        } catch (Exception e) {
            answer = "wnserver error: " + e;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The whole answer to one query string. */
    String answer(String query) throws JWNLException {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        boolean letters = "1".equals(q.get("fc"));
        int most = q.containsKey("lal") ? Integer.parseInt(q.get("lal")) : Integer.MAX_VALUE;
        if (q.containsKey("sq")) return senses(10, lookup(q.get("sq")), letters, most);
        if (q.containsKey("rq")) return senses(10, randomWord(), letters, most);
        if (q.containsKey("idq")) {
            Synset s = synset(Long.parseLong(q.get("idq")));
            return senses(20, s == null ? List.of() : List.of(s), letters, most);
        }
        if (q.containsKey("aq")) return senses(30, related(synset(Long.parseLong(q.get("aq"))), q.get("type")), letters, most);
        if (q.containsKey("fq")) return fuzzy(q.get("fq"));
        if (q.containsKey("wq")) return wildcard(q.get("wq"));
        return header(0);
    }

    private static String header(int code) {
        return "wnserver 1.0 response code: " + code + "\n";
    }

    private List<Synset> lookup(String word) throws JWNLException {
        List<Synset> all = new ArrayList<>();
        for (IndexWord w : dictionary.lookupAllIndexWords(word).getIndexWordArray()) all.addAll(w.getSenses());
        return all;
    }

    private List<Synset> randomWord() throws JWNLException {
        List<String> all = lemmas();
        return lookup(all.get(random.nextInt(all.size())));
    }

    /** The ID names a synset across all parts of speech: its offset and its part of speech. */
    static long id(Synset s) {
        return s.getOffset() * 10 + s.getPOS().getId();
    }

    private Synset synset(long id) throws JWNLException {
        POS pos = POS.getPOSForId((int) (id % 10));
        return pos == null ? null : dictionary.getSynsetAt(pos, id / 10);
    }

    /** The relation letter of a pointer; '\' is a pertainym for adjectives, derived from adjective for adverbs. */
    private static Character letter(Synset from, Pointer p) {
        if (p.getType() == PointerType.PERTAINYM && from.getPOS() == POS.ADVERB) return 'r';
        return LETTERS.get(p.getType());
    }

    /** The synsets that s reaches by relation letter, each once. */
    private static Map<Synset, Character> links(Synset s) throws JWNLException {
        Map<Synset, Character> links = new LinkedHashMap<>();
        for (Pointer p : s.getPointers()) {
            Character letter = letter(s, p);
            if (letter != null) links.putIfAbsent(p.getTargetSynset(), letter);
        }
        return links;
    }

    private static List<Synset> related(Synset s, String type) throws JWNLException {
        List<Synset> related = new ArrayList<>();
        if (s == null || type == null || type.isEmpty()) return related;
        for (Map.Entry<Synset, Character> link : links(s).entrySet())
            if (link.getValue() == type.charAt(0)) related.add(link.getKey());
        return related;
    }

    /** A lemma as the MIDlet reads it: spaces, no ',' or '|'. */
    private static String lemma(String lemma) {
        return lemma.replace('_', ' ').replace(",", "").replace("|", "");
    }

    private static String words(Synset s) {
        StringBuilder b = new StringBuilder();
        for (Word w : s.getWords()) {
            if (b.length() > 0) b.append('|');
            b.append(lemma(w.getLemma()));
        }
        return b.toString();
    }

    /** Part of speech as the MIDlet's category codes read it. */
    static char category(Synset s) {
        switch (s.getPOS()) {
            case NOUN: return '4';
            case VERB: return '5';
            case ADVERB: return '3';
            default: return s.isAdjectiveCluster() ? '2' : '1';
        }
    }

    private static String senses(int code, List<Synset> synsets, boolean letters, int most) throws JWNLException {
        if (synsets.isEmpty()) return header(0);
        StringBuilder b = new StringBuilder(header(code));
        for (Synset s : synsets) {
            b.append(id(s)).append('\n').append(category(s)).append('\n').append(words(s)).append('\n');
            String gloss = s.getGloss().replace('\n', ' ').trim();
            b.append(gloss.startsWith("-") ? " " + gloss : gloss).append('\n');
            Map<Synset, Character> links = links(s);
            if (letters) {
                Set<Character> kinds = new TreeSet<>(links.values());
                StringBuilder line = new StringBuilder();
                for (Character c : kinds) line.append(c);
                if (line.length() > 0) b.append(line).append('\n');
            } else if (most > 0 && !links.isEmpty()) {
                StringBuilder line = new StringBuilder();
                int n = 0;
                for (Map.Entry<Synset, Character> link : links.entrySet()) {
                    if (n++ == most) break;
                    if (line.length() > 0) line.append(',');
                    line.append(id(link.getKey())).append(',').append(link.getValue()).append(',').append(words(link.getKey()));
                }
                b.append(line).append('\n');
            }
            b.append("-\n");
        }
        return b.toString();
    }

    /** Every lemma of the dictionary, with spaces, each once and in order; read once. */
    private synchronized List<String> lemmas() throws JWNLException {
        if (lemmas == null) {
            Set<String> all = new TreeSet<>();
            for (POS pos : POS.getAllPOS())
                for (java.util.Iterator<IndexWord> it = dictionary.getIndexWordIterator(pos); it.hasNext(); )
                    all.add(lemma(it.next().getLemma()));
            lemmas = new ArrayList<>(all);
        }
        return lemmas;
    }

    /** Edit distance, with a swap of two neighbours as one edit. */
    static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++)
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
            }
        return d[a.length()][b.length()];
    }

    /** Code 40: distance|word pairs, the nearest words first; a distance is the edit distance, at most the term's length. */
    private String fuzzy(String term) throws JWNLException {
        String t = term.toLowerCase();
        List<Map.Entry<String, Integer>> nearest = new ArrayList<>();
        for (String w : lemmas()) nearest.add(Map.entry(w, distance(t, w.toLowerCase())));
        nearest.sort(Map.Entry.comparingByValue());
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, Integer> w : nearest.subList(0, Math.min(MOST_WORDS, nearest.size()))) {
            if (line.length() > 0) line.append('|');
            line.append(Math.min(t.length(), w.getValue())).append('|').append(w.getKey());
        }
        return line.length() == 0 ? header(0) : header(40) + line + "\n";
    }

    /** Code 50: the words that match the pattern, ? one character and * any run. */
    private String wildcard(String pattern) throws JWNLException {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toLowerCase().toCharArray())
            regex.append(c == '?' ? "." : c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
        Pattern p = Pattern.compile(regex.toString());
        Set<String> found = new LinkedHashSet<>();
        for (String w : lemmas())
            if (found.size() < MOST_WORDS && p.matcher(w.toLowerCase()).matches()) found.add(w);
        return found.isEmpty() ? header(0) : header(50) + String.join("|", found) + "\n";
    }
}
