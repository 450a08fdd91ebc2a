/*
 * Turns chant words with an optional "written | spoken" pronunciation into a recognizer grammar
 * that maps each accepted utterance back to its written words. parse validates one edited field,
 * and editValue rebuilds its text. validateSequence rejects chants whose spoken word runs form a
 * global command. build enumerates each ability's first three phrases, registering single words
 * and growing prefixes, then blocks any utterance claimed by two different written forms.
 */
package dev.sandy.cursedchant.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Secondary spoken labels for chant words without changing their written formula. */
public final class VoiceChantAliases {
	private VoiceChantAliases(){}
	public static final int MAX_PHRASE_LENGTH=72;
	/**
	 * Room for two maximum-length phrases joined by " | ".
	 */
	public static final int MAX_EDIT_LENGTH=MAX_PHRASE_LENGTH*2+3;
	public record Field(String canonical,String spokenAs){}

	/** One written word/name and its complete independent spoken pronunciation. */
	public record Phrase(String canonical,String spokenAs){}

	/** Every accepted utterance, mapped to the official written words it stands for. */
	public record Grammar(List<String> accepted,Map<String,String> canonical,Set<String> blocked){
		public String resolve(String heard){
			String norm=ChantEngine.normalize(heard);
			// Ambiguous utterances resolve to an empty string; unknown ones pass through
			// normalized.
			if(blocked.contains(norm))return "";
			return canonical.getOrDefault(norm,norm);
		}
	}

	public static Field parse(String raw){
		if(raw==null)throw new IllegalArgumentException("Empty chant field");
		// The -1 limit keeps trailing empty pieces, so "word|" yields two parts and fails the
		// missing-pronunciation check.
		String[] parts=raw.split("\\|",-1);
		if(parts.length>2)throw new IllegalArgumentException("Use a single | for voice pronunciation");
		String canonical=ChantEngine.normalize(parts[0]);
		String spoken=parts.length==2?ChantEngine.normalize(parts[1]):"";
		if(canonical.isEmpty())throw new IllegalArgumentException("Missing written chant");
		if(parts.length==2&&spoken.isEmpty())throw new IllegalArgumentException("Missing spoken pronunciation after |");
		if(canonical.length()>MAX_PHRASE_LENGTH||spoken.length()>MAX_PHRASE_LENGTH)throw new IllegalArgumentException("Chant or pronunciation too long");
		if(SpeechCommandGuard.globalCommand(spoken))throw new IllegalArgumentException("Voice pronunciation conflicts with a control command");
		// A spoken form equal to the written one is stored as empty, so editValue adds no
		// separator.
		return new Field(canonical,spoken.equals(canonical)?"":spoken);
	}

	public static String editValue(String canonical,String spoken){
		return spoken==null||spoken.isBlank()?canonical:canonical+" | "+spoken;
	}

	private static List<String> wordsFor(String canonical,String spoken){
		// Vocabulary pronunciations come first; the spoken override is added only when every word
		// in it is known to the vocabulary.
		LinkedHashSet<String> words=new LinkedHashSet<>(JjkVoiceVocabulary.pronounce(canonical));
		if(spoken!=null&&!spoken.isBlank()){
			String override=ChantEngine.normalize(spoken);
			if(!JjkVoiceVocabulary.hasMissingWord(override))words.add(override);
		}
		return List.copyOf(words);
	}

	/** Rejects sequences whose spoken combinations form a global voice command. */
	public static void validateSequence(List<Phrase> sequence){
		// The empty prefix is re-added each round, so every contiguous run of phrases ending at
		// the current one is checked. The prefix set multiplies by each phrase's word count with
		// no cap.
		Set<String> prefixes=Set.of("");
		for(Phrase phrase:sequence){
			Set<String> words=new LinkedHashSet<>(wordsFor(phrase.canonical(),phrase.spokenAs()));
			words.add(ChantEngine.normalize(phrase.canonical()));
			if(phrase.spokenAs()!=null&&!phrase.spokenAs().isBlank())words.add(ChantEngine.normalize(phrase.spokenAs()));
			Set<String> next=new LinkedHashSet<>();
			next.add("");
			for(String prefix:prefixes)for(String word:words){
				String combined=(prefix+" "+word).trim();
				if(SpeechCommandGuard.globalCommand(combined))throw new IllegalArgumentException("Chant conflicts with voice command: "+combined);
				next.add(combined);
			}
			prefixes=next;
		}
	}

	public static Grammar build(List<List<Phrase>> abilities){
		Map<String,String> accepted=new LinkedHashMap<>();
		Set<String> conflicts=new HashSet<>();
		if(abilities==null)return new Grammar(List.of(),Map.of(),Set.of());
		for(List<Phrase> ability:abilities){
			List<Map.Entry<String,String>> sequences=List.of(Map.entry("",""));
			int words=0;
			for(Phrase phrase:ability){
				// Only the first three phrases count, and skipped empty phrases still use up a
				// slot.
				if(words++>=3)break;
				String official=ChantEngine.normalize(phrase.canonical());
				if(official.isEmpty())continue;
				List<Map.Entry<String,String>> next=new ArrayList<>();
				List<String> spokenForms=wordsFor(official,phrase.spokenAs());
				// Each pronunciation is also registered alone, unless it or the written word is a
				// global command.
				for(String pronunciation:spokenForms)if(!JjkVoiceVocabulary.hasMissingWord(pronunciation)
					&&!SpeechCommandGuard.globalCommand(pronunciation)&&!SpeechCommandGuard.globalCommand(official)){
					String previous=accepted.putIfAbsent(pronunciation,official);
					if(previous!=null&&!previous.equals(official))conflicts.add(pronunciation);
				}
				for(Map.Entry<String,String> prefix:sequences)for(String pronunciation:spokenForms){
					if(JjkVoiceVocabulary.hasMissingWord(pronunciation))continue;
					String sayWords=(prefix.getKey()+" "+pronunciation).trim(), writtenWords=(prefix.getValue()+" "+official).trim();
					// Combined sequences are capped at 32 per step, dropping extras in order; two
					// pronunciations per phrase gives 2, then 4, then 8.
					if(!sayWords.isBlank()&&next.size()<32)next.add(Map.entry(sayWords,writtenWords));
				}
				for(Map.Entry<String,String> prefix:next)if(!SpeechCommandGuard.globalCommand(prefix.getKey())&&!SpeechCommandGuard.globalCommand(prefix.getValue())){
					String previous=accepted.putIfAbsent(prefix.getKey(),prefix.getValue());
					if(previous!=null&&!previous.equals(prefix.getValue()))conflicts.add(prefix.getKey());
				}
				sequences=next;
			}
		}
		// Removal happens only at the end, so a contested utterance is dropped for every ability,
		// not kept for the first claimant.
		conflicts.forEach(accepted::remove);
		return new Grammar(List.copyOf(accepted.keySet()),Map.copyOf(accepted),Set.copyOf(conflicts));
	}
}
