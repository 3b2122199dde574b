package fr.melraren.funcasio.emulator;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Represents the structures of a program.
 */
public class CasioLoop {

  /** Current do..while loops of the program. */
  private Stack<CasioLoopData> doStack;

  /** Current for..next loops of the program. */
  private Stack<CasioLoopData> forStack;

  /** Current while..wend loops of the program. */
  private Stack<CasioLoopData> whileStack;

  /** Timestamp counter. */
  private int timestampCounter;

  /**
   * Initialize the structures for a program.
   */
  public CasioLoop() {

    this.doStack = new Stack<CasioLoopData>();
    this.forStack = new Stack<CasioLoopData>();
    this.whileStack = new Stack<CasioLoopData>();
    this.timestampCounter = 0;

  }

  /**
   * Initialize the do..while, for..next and while..wend stacks.
   */
  public void init() {
    // The counter is reset together with the stacks, so each run's timestamps start at 0.
    doStack.clear();
    forStack.clear();
    whileStack.clear();
    timestampCounter = 0;
  }

  /**
   * Push a do..while loop context on top of the related stack.
   * @param data do..while loop context to push.
   */
  public void pushDo(CasioLoopData data) {
    // The counter orders pushes across all three stacks, which lets getLastType find the innermost
    // open structure. It only increases until init, so live contexts never share a timestamp.
    data.setTimestamp(timestampCounter++);
    doStack.push(data);
  }

  /**
   * Push a for..next loop context on top of the related stack.
   * @param data for..next loop context to push.
   */
  public void pushFor(CasioLoopData data) {
    data.setTimestamp(timestampCounter++);
    forStack.push(data);
  }

  /**
   * Push a while..wend loop context on top of the related stack.
   * @param data while..wend loop context to push.
   */
  public void pushWhile(CasioLoopData data) {
    data.setTimestamp(timestampCounter++);
    whileStack.push(data);
  }

  /**
   * Get the do..while loop context on top of the related stack.
   * @return do..while loop context at the top of its stack, null if the stack
   * is empty.
   */
  public CasioLoopData peekDo() {
    // An empty stack yields null instead of an EmptyStackException. The pop methods do the same.
    try {
      return doStack.peek();
    } catch (EmptyStackException e) {
      return null;
    }
  }

  /**
   * Get the for..next loop context on top of the related stack.
   * @return for..next loop context at the top of its stack, null if the stack
   * is empty.
   */
  public CasioLoopData peekFor() {
    try {
      return forStack.peek();
    } catch (EmptyStackException e) {
      return null;
    }
  }

  /**
   * Get the while..wend loop context on top of the related stack.
   * @return while..wend loop context at the top of its stack, null if the stack
   * is empty.
   */
  public CasioLoopData peekWhile() {
    try {
      return whileStack.peek();
    } catch (EmptyStackException e) {
      return null;
    }
  }

  /**
   * Remove the do..while loop context on top of the related stack.
   * @return do..while loop context at the top of its stack, null if the stack
   * is empty.
   */
  public CasioLoopData popDo() {
    try {
      return doStack.pop();
    } catch (EmptyStackException e) {
      return null;
    }
  }

  /**
   * Remove the for..next loop context on top of the related stack.
   * @return for..next loop context at the top of its stack, null if the stack
   * is empty.
   */
  public CasioLoopData popFor() {
    try {
      return forStack.pop();
    } catch (EmptyStackException e) {
      return null;
    }
  }

  /**
   * Remove the while..wend loop context on top of the related stack.
   * @return while..wend loop context at the top of its stack, null if the stack
   * is empty.
   */
  public CasioLoopData popWhile() {
    try {
      return whileStack.pop();
    } catch (EmptyStackException e) {
      return null;
    }
  }

  /**
   * Get the first loop context on top of all the three stacks.
   * @return type of the last loop context among the three stacks
   * ("", "do", "for" or "while").
   */
  public String getLastType() {

    CasioLoopData doData = this.peekDo();
    CasioLoopData forData = this.peekFor();
    CasioLoopData whileData = this.peekWhile();

    // An empty stack counts as -1, below any assigned timestamp.
    int doTimestamp = doData == null ? -1 : doData.getTimestamp();
    int forTimestamp = forData == null ? -1 : forData.getTimestamp();
    int whileTimestamp = whileData == null ? -1 : whileData.getTimestamp();

    // Example: pushFor gets 0, pushWhile gets 1 and pushDo gets 2, so the result is "do"; after
    // popDo it is "while". "" is returned only when all three stacks are empty, because live
    // timestamps are distinct.
    if ( doTimestamp > forTimestamp && doTimestamp > whileTimestamp )
      return "do";
    else if ( forTimestamp > doTimestamp && forTimestamp > whileTimestamp )
      return "for";
    else if ( whileTimestamp > doTimestamp && whileTimestamp > forTimestamp )
      return "while";
    else
      return "";

  }

}
