/*
 * Annotation processor that, in each round, walks every element carrying one of the requested
 * annotation types and passes it, with a map created fresh for that round and the compiler's
 * Messager, to processAnnotation.
 */
package com.galvavex.android_100fl;

import java.util.HashMap;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

public class BackgroundProcessor extends AbstractProcessor {

	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment env) {
		Messager messager = processingEnv.getMessager();
		HashMap<String,String> values = new HashMap<String, String>();
		for (TypeElement te : annotations) {
			env.getElementsAnnotatedWith(te);
			for (Element e : env.getElementsAnnotatedWith(te)) {
				processAnnotation(e,values,messager);
			}
		}
		
		// Returning true claims these annotation types, so later processors are not asked to
		// handle them.
		return true;
	}

	private void processAnnotation(Element element,
			HashMap<String, String> values, Messager messager) {
	}

}
