/*
 * Reads semicolon- or newline-separated configuration into voice ban rules and phrase-to-command
 * mappings, and checks whether a free recognizer hearing and a grammar-constrained hearing agree
 * on one configured command.
 */
package dev.sandy.cursedchant.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Voice ban list and configured voice command rules. */
public final class VoiceRules {
	private VoiceRules(){}
	public static boolean banned(String rules,String transcript){
		// Padding both sides with spaces makes rules match whole words only, so "ban" never
		// matches "banana".
		String spoken=" "+ChantEngine.normalize(transcript)+" ";
		for(String line:rules.split("[;\\r\\n]+")){
			String rule=ChantEngine.normalize(line);
			if(!rule.isBlank()&&spoken.contains(" "+rule+" "))return true;
		}
		return false;
	}
	public static Map<String,String> commands(String config){
		LinkedHashMap<String,String> result=new LinkedHashMap<>();
		for(String rawLine:config.split("[;\\r\\n]+")){
			int equals=rawLine.indexOf('='), slash=rawLine.indexOf(" /");
			// An earlier " /" also separates: "heal me /effect give" maps "heal me" to "effect
			// give" after the slash is stripped.
			if(slash>0&&(equals<0||slash<equals))equals=slash;
			if(equals<=0)continue;
			String phrase=ChantEngine.normalize(rawLine.substring(0,equals));
			String command=rawLine.substring(equals+1).trim();
			if(command.startsWith("/"))command=command.substring(1);
			// Skips lines with an oversized or empty phrase or command, control characters, or a
			// phrase reserved as a global or release command.
			if(phrase.isBlank()||phrase.length()>72||command.isBlank()||command.length()>512||command.chars().anyMatch(Character::isISOControl)||SpeechCommandGuard.globalCommand(phrase)||CursedSpeechCommands.releasePhrase(phrase))continue;
			// The first definition of a phrase wins, and at most 64 commands are kept.
			result.putIfAbsent(phrase,command);
			if(result.size()>=64)break;
		}
		return Map.copyOf(result);
	}
	public static String agreedCommand(String config,String model,String grammar){
		String heard=ChantEngine.normalize(model),phrase=ChantEngine.normalize(grammar);
		if(heard.isBlank()||grammar.contains("[unk]")||model.contains("[unk]"))return null;
		Map<String,String> commands=commands(config);
		if(heard.equals(phrase))return commands.get(heard);
		// If the constrained recognizer selected another configured command, treat it as ambiguity.
		if(commands.containsKey(heard))return null;
		// Accepts a leading "the" that only the free recognizer heard.
		return heard.equals("the "+phrase)?commands.get(phrase):null;
	}
}
