/*
 * Pairs a list with an output ID. The list reference is stored as given, not copied, so the
 * caller's later changes show through the getter.
 */
package net.braronor.tools;

import java.util.List;

public class AsyncOutputDataStruct
{
  private List m_asyncOutputByteList;
  private int m_outputID;

  public AsyncOutputDataStruct(List asyncOutputByteList, int outputID)
  {
    this.m_asyncOutputByteList = asyncOutputByteList;
    this.m_outputID = outputID;
  }

  public List getAsyncOutputByteList()
  {
    return this.m_asyncOutputByteList;
  }

  public int getOutputID()
  {
    return this.m_outputID;
  }
}
