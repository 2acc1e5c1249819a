// Stand-in for the platform's option parser: single-letter options, a letter followed by ':'
// in the option string takes an argument.
package imagemed.util;

public class GetOpt
{
    private String [] m_args;
    private String m_strOptions;
    private int m_nIndex = 0;
    private String m_strArgument;
    private int m_nError = 0;

    public GetOpt(String [] args, String options)
    {
        m_args = args;
        m_strOptions = options;
    }

    public String getNextOption()
    {
        m_strArgument = null;
        if (m_nIndex >= m_args.length)
            return null;

        String arg = m_args[m_nIndex++];
        if (arg.length() != 2 || arg.charAt(0) != '-')
        {
            m_nError = 1;
            return null;
        }

        String opt = arg.substring(1);
        if (m_strOptions.contains(opt + ":"))
        {
            if (m_nIndex >= m_args.length)
            {
                m_nError = 1;
                return null;
            }
            m_strArgument = m_args[m_nIndex++];
        }
        return opt;
    }

    public String getArgument()
    {
        return m_strArgument;
    }

    public int getError()
    {
        return m_nError;
    }
}
