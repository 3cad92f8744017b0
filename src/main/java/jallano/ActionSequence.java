/*
 * A one-shot trigger: run tests every condition against the battle and, only when all match,
 * disables itself, applies its actions in order and returns true.
 */
package jallano;

//一个触发器，所有条件满足后执行其中的动作
public class ActionSequence {
	BattleEvent [] conditions;
	Action[] actions;
	byte conditionCount;
	byte actionCount;
	boolean active=true;

	boolean run(Battle b)
	{
		//为了避免二次调用
		if (active==false)
			return false;
		//先检测表格中是否所有条件都满足
		for (byte i = 0; i < conditionCount; i++)
			if (conditions[i].matches(b) == false) {
				return false;
			}
			//标记为已执行,保证仅执行一次
			active=false;
			for (byte i=0;i<actionCount;i++)
			{
				//依次执行动作表中的动作
				actions[i].apply(b);
			}
		return true;
		}

}
