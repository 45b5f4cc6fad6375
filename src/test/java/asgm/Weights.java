/*
 * Supplies the weights read by DefaultMarkFunc's marking. Design against code is 4 to 6, and every
 * class has design and code marks of 1. Within a class, header, structure and operations weigh 1,
 * 1 and 2.
 */
package asgm;

import java.lang.reflect.Executable;

import utils.OptType;
import vn.edu.dramenix.tools.pgmarker.functions.DefaultMarkFunc;

/**
 * The teacher's mark function: a mark out of 10, design 4 and code 6.
 */
public class Weights extends DefaultMarkFunc {
	@Override
	protected double getDesignMarkWeight() {
		return 4;
	}

	@Override
	protected double getCodeMarkWeight() {
		return 6;
	}

	@Override
	protected double getClassDesignMark(String className) {
		return 1;
	}

	@Override
	protected double getClassCodeMark(String className) {
		return 1;
	}

	@Override
	protected double getClsHeadMarkWeight(String clsName) {
		return 1;
	}

	@Override
	protected double getClsStrucMarkWeight(String clsName) {
		return 1;
	}

	@Override
	protected double getClsOperationMarkWeight(String clsName) {
		return 2;
	}

	/**
	 * An operation of type OptType.Default counts 0.5, half as much as any other type at 1.
	 */
	@Override
	public double getOperationWeight(Executable opt, OptType optType) {
		return (optType == OptType.Default) ? 0.5 : 1;
	}

	@Override
	protected double getOptBehaviourWeight() {
		return 1;
	}

	/**
	 * Within an operation, the header weighs 2, against 1 for behaviour and 1 for the reference
	 * type.
	 */
	@Override
	protected double getOptHeaderWeight() {
		return 2;
	}

	@Override
	protected double getOptRefTypeWeight() {
		return 1;
	}
}
