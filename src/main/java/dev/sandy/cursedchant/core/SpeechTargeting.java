/*
 * Resolves a spoken target phrase into in-game candidates. select first strips leading quantifiers
 * and articles with clean and rejects general addresses and references. It then tries the player,
 * entity and fish selectors, then ranks candidates by exact name, player alias and username
 * substring, with species matching checked between those ranks. A group word such as "all", or a
 * distinct plural, widens the result to the eight nearest; otherwise only the nearest is returned,
 * and ties between equally ranked names go to the aimed callback.
 */
package dev.sandy.cursedchant.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public final class SpeechTargeting {
	private SpeechTargeting() {}
	public record Candidate<T>(T value, String username, String name, String type, List<String> aliases, double distance) {boolean player(){return !username.isBlank();}}
	/**
	 * Strips any run of leading quantifier or article words, so "all the nearby cows" becomes
	 * "cows"; each word needs a trailing space, so a bare "all" is left unchanged.
	 */
	static String clean(String s){return ChantEngine.normalize(s).replaceFirst("^(?:(?:all of the|all the|all|every|each|those|these|the|that|this|a|an|nearby|nearest|closest) )+","");}
	public static boolean playerSelector(String s){return clean(s).matches("player|players");}
	/**
	 * Covers only the suffix rules mob type names need: "wolf" gives "wolves", "bunny" gives
	 * "bunnies", "fox" gives "foxes", and "sheep" stays "sheep".
	 */
	public static String plural(String t){
		if(t.endsWith("sheep")||t.endsWith("fish")||t.endsWith("deer")||t.endsWith("cod")||t.endsWith("salmon"))return t;
		if(t.endsWith("wolf"))return t.substring(0,t.length()-1)+"ves";
		if(t.endsWith("drowned"))return t;
		if(t.matches(".*[^aeiou]y$"))return t.substring(0,t.length()-1)+"ies";
		if(t.matches(".*(?:s|x|z|ch|sh)$"))return t+"es";
		return t+"s";
	}
	/**
	 * Group reading requires the cleaned phrase to name the type, plus either a leading group
	 * quantifier in the raw phrase or a plural that differs from the singular, so plain "sheep"
	 * never counts as a group.
	 */
	private static boolean group(String a,String type){String s=clean(a),p=plural(type);return (s.equals(type)||s.equals(p))&&(a.matches("^(?:all|every|each|those|these) .*")||!p.equals(type)&&s.equals(p));}
	/**
	 * True when two hearings differ only in number, such as "cow" and "cows", or name the same
	 * noun with a group quantifier on just one of them.
	 */
	public static boolean countDisagreement(String one,String other){
		String a=clean(one),b=clean(other);
		if(a.isBlank()||b.isBlank())return false;
		return !a.equals(b)&&(plural(a).equals(b)||plural(b).equals(a))
			||a.equals(b)&&(one.matches("^(?:all|every|each|those|these) .*")!=other.matches("^(?:all|every|each|those|these) .*"));
	}
	/**
	 * Nearest first by distance; grouped keeps up to eight, otherwise one, and an empty list
	 * yields an empty result.
	 */
	private static <T> List<T> nearestOrGroup(List<Candidate<T>> c,boolean grouped){
		return c.stream().sorted(Comparator.comparingDouble(Candidate::distance)).limit(grouped?8:1).map(Candidate::value).toList();
	}
	public static <T> List<T> select(String utterance,List<Candidate<T>> pool,Function<List<T>,T> aimed){
		String cleaned=clean(utterance);
		if(cleaned.isBlank()||CursedSpeechCommands.generalAddress(utterance)||CursedSpeechCommands.reference(utterance))return List.of();
		if(playerSelector(utterance))return nearestOrGroup(pool.stream().filter(Candidate::player).toList(),group(utterance,"player"));
		if(cleaned.equals("entity")||cleaned.equals("entities"))return nearestOrGroup(pool.stream().filter(c->!c.player()).toList(),group(utterance,"entity"));
		if(cleaned.equals("fish"))return nearestOrGroup(pool.stream().filter(c->!c.player()&&(c.type().endsWith("fish")||c.type().equals("cod")||c.type().equals("salmon"))).toList(),group(utterance,"fish"));
		String compact=cleaned.replace(" ","");
		// Rank 3 is an exact username or name, rank 2 a player alias, rank 1 a username substring;
		// species matching runs after rank 2 fails, so a mob type beats a partial username.
		for(int priority=3;priority>=1;priority--){
			final int wanted=priority;
			// A leading group quantifier disables name matching entirely, so such phrases resolve
			// only through species.
			List<Candidate<T>> exact=pool.stream().filter(c->nameRank(c,cleaned,compact)==wanted&&!utterance.matches("^(?:all|every|each|those|these) .*")).toList();
			// Several candidates at one rank go to aimed; if it returns null or a value outside
			// the set, nothing is selected instead of guessing.
			if(!exact.isEmpty()){List<T> values=exact.stream().map(Candidate::value).toList();if(values.size()==1)return values;T preferred=aimed.apply(values);return preferred!=null&&values.contains(preferred)?List.of(preferred):List.of();}
			if(priority==2){
				// A species hit needs a non-player with a non-blank type whose type or alias
				// equals the phrase, singular or plural.
				List<Candidate<T>> species=pool.stream().filter(c->!c.player()&&!c.type().isBlank()&&(cleaned.equals(c.type())||cleaned.equals(plural(c.type()))||c.aliases().stream().anyMatch(a->cleaned.equals(a)||cleaned.equals(plural(a))))).toList();
				if(!species.isEmpty())return nearestOrGroup(species,species.stream().anyMatch(c->group(utterance,c.type())||c.aliases().stream().anyMatch(a->group(utterance,a))));
			}
		}
		return List.of();
	}
	/**
	 * Comparing with spaces removed lets "steve o" match username "steveo"; substring matching
	 * needs at least three lowercase letters, digits or underscores.
	 */
	private static int nameRank(Candidate<?> c,String cleaned,String compact){
		if(c.player()&&(cleaned.equals(c.username())||compact.equals(c.username().replace(" ","")))) return 3;
		if(!c.name().isBlank()&&(cleaned.equals(c.name())||compact.equals(c.name().replace(" ","")))) return 3;
		if(c.player()&&c.aliases().contains(cleaned)) return 2;
		if(c.player()&&compact.length()>=3&&compact.matches("[a-z0-9_]+")&&c.username().replace(" ","").contains(compact)) return 1;
		return 0;
	}
	/** Split display/profile names into spoken word pieces. */
	public static List<String> spokenNameParts(String username){
		// Splits capital runs, camel case and letter-digit joins: "XMLParser99" becomes "XML
		// Parser 99". After normalizing, only pieces of three or more characters containing a
		// lowercase letter are kept, so "99" is dropped, in first-seen order without duplicates.
		String words=username.replaceAll("([A-Z]+)([A-Z][a-z])","$1 $2").replaceAll("([a-z0-9])([A-Z])","$1 $2").replaceAll("([a-zA-Z])([0-9])","$1 $2");
		List<String> out=new ArrayList<>();
		for(String part:ChantEngine.normalize(words.replace('_',' ')).split(" ")){
			if(part.length()>=3&&part.matches(".*[a-z].*")&&!out.contains(part))out.add(part);
		}
		return List.copyOf(out);
	}
}
