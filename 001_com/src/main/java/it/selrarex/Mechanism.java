package it.selrarex;

/**
* Meccanismo PKCS#11 senza parametri (es. 1 = CKM_RSA_PKCS).
*/
public class Mechanism
{
  protected int m_mechanism;

  public Mechanism(int mechanism)
  {
    m_mechanism = mechanism;
  }
}
